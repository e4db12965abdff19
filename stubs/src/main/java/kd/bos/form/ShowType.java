// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

public enum ShowType {
    Floating, InContainer, Modal, MainNewTabPage
}
