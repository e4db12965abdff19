// Stand-in of the form platform (host), written for this project.
package kd.bos.list.events;

public interface ListRowClickListener {

    default void listRowClick(ListRowClickEvent evt) {
    }
}
