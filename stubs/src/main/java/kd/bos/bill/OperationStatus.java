// Stand-in of the form platform (host), written for this project.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
