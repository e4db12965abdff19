// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
