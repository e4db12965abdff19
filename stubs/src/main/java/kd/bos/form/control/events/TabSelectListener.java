// Stand-in of the form platform (host), written for this project.
package kd.bos.form.control.events;

public interface TabSelectListener {

    default void tabSelected(TabSelectEvent evt) {
    }
}
