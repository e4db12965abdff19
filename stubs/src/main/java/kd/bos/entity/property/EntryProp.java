// Stand-in of the form platform (host), written for this project.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp implements IDataEntityProperty {

    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
