// Stand-in of the form platform (host), written for this project.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/** The rows of an entry; row seq is renumbered from 1 whenever rows are added or removed. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        super.add(row);
        renumber();
        return true;
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, row);
        renumber();
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        renumber();
        return removed;
    }

    @Override
    public boolean removeIf(java.util.function.Predicate<? super DynamicObject> filter) {
        boolean removed = super.removeIf(filter);
        renumber();
        return removed;
    }

    private void renumber() {
        for (int i = 0; i < size(); i++) {
            DynamicObject row = get(i);
            row.setOwner(this);
            if (row.containsProperty("seq")) {
                row.set("seq", i + 1);
            }
        }
    }

    public void beginInit() {
    }

    public void endInit() {
    }
}
