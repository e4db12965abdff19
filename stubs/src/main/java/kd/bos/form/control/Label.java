// Stand-in of the form platform (host), written for this project.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String describe() {
        return text;
    }
}
