// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.Floating;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
