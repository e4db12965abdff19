// Stand-in of the form platform (host), written for this project.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends Control {

    private int[] selectRows = new int[0];
    private final Map<String, Map<String, Object>> customProperties = new HashMap<>();
    private final List<RowClickEventListener> listeners = new ArrayList<>();

    public void selectRows(int[] rows, int focus) {
        selectRows = rows;
        if (focus >= 0) {
            view.getModel().setEntryCurrentRowIndex(key, focus);
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setCustomProperties(String fieldKey, int row, Map<String, Object> properties) {
        customProperties.put(fieldKey + "#" + row, properties);
    }

    public Map<String, Object> getCustomProperties(String fieldKey, int row) {
        return customProperties.get(fieldKey + "#" + row);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return listeners;
    }
}
