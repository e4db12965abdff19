// Stand-in of the form platform (host), written for this project.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Lists the stored rows of its entity matching the filters it was last given. */
public class BillList extends Control {

    private String entity;
    private QFilter[] filters = new QFilter[0];
    private final ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private int currentRow = -1;
    private final List<ListRowClickListener> listeners = new ArrayList<>();

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public void refresh() {
        rows.clear();
        currentRow = -1;
        for (DynamicObject obj : DataStore.find(entity, filters)) {
            String number = obj.containsProperty("billno") ? obj.getString("billno") : obj.getString("number");
            rows.add(new ListSelectedRow(obj.getPkValue(), number, obj.getString("billstatus")));
        }
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (ListSelectedRow row : rows) {
            if (row.isSelected()) {
                selected.add(row);
            }
        }
        return selected;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow >= 0 && currentRow < rows.size() ? rows.get(currentRow) : null;
    }

    public void setCurrentRow(int row) {
        currentRow = row;
    }

    public void selectRows(int... indexes) {
        for (ListSelectedRow row : rows) {
            row.setSelected(false);
        }
        for (int i : indexes) {
            if (i >= 0 && i < rows.size()) {
                rows.get(i).setSelected(true);
                currentRow = i;
            }
        }
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listeners;
    }

    @Override
    public String describe() {
        return rows.toString();
    }
}
