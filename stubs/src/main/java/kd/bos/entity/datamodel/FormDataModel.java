// Stand-in of the form platform (host), written for this project.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * The data of an open form. A field of an entry is addressed by (key, row), or without a row by
 * its entry's current row; setValue fires propertyChanged when the value changed.
 */
public class FormDataModel implements IDataModel {

    /** Who hears the model's events (the form view). */
    public interface Listener {
        void propertyChanged(PropertyChangedArgs e);

        void afterAddRow(AfterAddRowEventArgs e);

        void beforeDeleteRow(BeforeDeleteRowEventArgs e);

        void afterDeleteRow(AfterDeleteRowEventArgs e);
    }

    private final MainEntityType type;
    private final Listener listener;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;

    public FormDataModel(MainEntityType type, Listener listener) {
        this.type = type;
        this.listener = listener;
        this.data = new DynamicObject(type);
    }

    /** The entry a field belongs to (null for the header). */
    public String entryOf(String key) {
        DynamicObjectType.Prop p = type.findProp(key);
        if (p == null) {
            return null;
        }
        return p.owner == type ? null : p.owner.getName();
    }

    private String parentEntry(String entry) {
        DynamicObjectType.Prop p = type.findProp(entry);
        return p == null || p.owner == type ? null : p.owner.getName();
    }

    private DynamicObject rowObject(String entry, int row) {
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject obj = rowObject(entryOf(key), row);
        return obj == null ? null : obj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        int dot = key.indexOf('.');
        DynamicObjectType.Prop head = dot > 0 ? type.findProp(key.substring(0, dot)) : null;
        if (head != null && "entry".equals(head.kind)) {
            // "entry.prop": a property of that entry's row itself (such as its id)
            DynamicObject entryRow = rowObject(head.name, row);
            if (entryRow != null) {
                entryRow.set(key.substring(dot + 1), value);
            }
            return;
        }
        DynamicObject obj = rowObject(entryOf(key), row);
        if (obj == null) {
            return;
        }
        Object old = obj.get(key);
        obj.set(key, value);
        Object now = obj.get(key);
        DynamicObjectType.Prop p = type.findProp(key);
        if (init == 0 && p != null && !same(old, now)) {
            listener.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] { new ChangeData(row, obj, old, now) }));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntries flag is ignored in this stub, and the same object comes back either way.
     * The platform reads it to decide whether entry rows are included, which is why plugins call
     * getDataEntity(true) to get them.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        String parent = parentEntry(entry);
        DynamicObject owner = parent == null ? data : rowObject(parent, getEntryCurrentRowIndex(parent));
        if (owner == null) {
            return new DynamicObjectCollection(type.findProp(entry).entryType, null);
        }
        return owner.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return rowObject(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] indexes = new int[count];
        RowDataEntity[] created = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            created[i] = new RowDataEntity(indexes[i], row);
        }
        if (count > 0) {
            currentRows.put(entry, indexes[count - 1]);
            if (init == 0) {
                listener.afterAddRow(new AfterAddRowEventArgs(new EntryProp(entry), created));
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(new EntryProp(entry), rows);
        if (init == 0) {
            listener.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection coll = getEntryEntity(entry);
        int[] sorted = Arrays.stream(rows).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < coll.size()) {
                coll.remove(sorted[i]);
            }
        }
        currentRows.put(entry, Math.min(getEntryCurrentRowIndex(entry), coll.size() - 1));
        if (init == 0) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(new EntryProp(entry), rows));
        }
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] { row });
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.put(entry, -1);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryEntity(entry).size();
        int row = currentRows.getOrDefault(entry, 0);
        return size == 0 ? -1 : Math.max(0, Math.min(row, size - 1));
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }
}
