// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
