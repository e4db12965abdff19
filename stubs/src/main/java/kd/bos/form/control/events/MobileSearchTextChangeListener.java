// Stand-in of the form platform (host), written for this project.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {

    default void click(MobileSearchTextChangeEvent evt) {
    }
}
