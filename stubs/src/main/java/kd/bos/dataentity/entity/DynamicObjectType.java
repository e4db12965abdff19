// Stand-in of the form platform (host), written for this project.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity or entry type built from metadata: its properties with their kinds. */
public class DynamicObjectType {

    /** kind: text, decimal, integer, long, boolean, date, ref, mulref, entry. */
    public static class Prop implements IDataEntityProperty {
        public final String name;
        public final String kind;
        public final String target;
        public final DynamicObjectType entryType;
        public final DynamicObjectType owner;

        Prop(DynamicObjectType owner, String name, String kind, String target, DynamicObjectType entryType) {
            this.owner = owner;
            this.name = name;
            this.kind = kind;
            this.target = target;
            this.entryType = entryType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final String name;
    private final Map<String, Prop> props = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
        addProp("id", "long");
    }

    public String getName() {
        return name;
    }

    /**
     * Here the alias is only the type's name, whereas on the platform an entity type's alias is
     * its database table name.
     */
    public String getAlias() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** Adds a field from its metadata type: text, decimal, integer, long, boolean, date, mul:ENTITY or ENTITY. */
    public void addProp(String name, String type) {
        switch (type) {
            case "text": case "decimal": case "integer": case "long": case "boolean": case "date":
                props.put(name, new Prop(this, name, type, null, null));
                break;
            default:
                if (type.startsWith("mul:")) {
                    props.put(name, new Prop(this, name, "mulref", type.substring(4), null));
                } else {
                    props.put(name, new Prop(this, name, "ref", type, null));
                }
        }
    }

    public DynamicObjectType addEntry(String name) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.parent = this;
        t.addProp("seq", "integer");
        props.put(name, new Prop(this, name, "entry", null, t));
        return t;
    }

    public Prop getProp(String name) {
        return props.get(name);
    }

    public Map<String, Prop> props() {
        return props;
    }

    /** The property of this type or of any nested entry type. */
    public Prop findProp(String name) {
        Prop p = props.get(name);
        if (p != null) {
            return p;
        }
        for (Prop e : props.values()) {
            if (e.entryType != null) {
                Prop q = e.entryType.findProp(name);
                if (q != null) {
                    return q;
                }
            }
        }
        return null;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    @Override
    public String toString() {
        return name;
    }
}
