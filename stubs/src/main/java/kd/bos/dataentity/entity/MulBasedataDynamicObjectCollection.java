// Stand-in of the form platform (host), written for this project.
package kd.bos.dataentity.entity;

/** The value of a multi-reference field: rows whose fbasedataid references the target. */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType.Prop prop, DynamicObject parent) {
        super(rowType(prop), parent);
    }

    private static DynamicObjectType rowType(DynamicObjectType.Prop prop) {
        DynamicObjectType t = new DynamicObjectType(prop.name);
        t.addProp("fbasedataid", prop.target);
        return t;
    }
}
