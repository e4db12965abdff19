// Stand-in of the form platform (host), written for this project.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    default void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
