// Stand-in of the form platform (host), written for this project.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class FlexEntireData {

    private MainEntityType type;
    private DynamicObject flexData;

    public void setFlexData(MainEntityType type, DynamicObject flexData) {
        this.type = type;
        this.flexData = flexData;
    }

    public MainEntityType getType() {
        return type;
    }

    public DynamicObject getFlexData() {
        return flexData;
    }
}
