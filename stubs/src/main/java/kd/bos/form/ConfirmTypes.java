// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
