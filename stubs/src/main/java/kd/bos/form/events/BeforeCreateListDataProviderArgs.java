// Stand-in of the form platform (host), written for this project.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }
}
