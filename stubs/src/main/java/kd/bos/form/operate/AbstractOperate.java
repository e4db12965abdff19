// Stand-in of the form platform (host), written for this project.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String type;

    protected AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation spec of the form metadata: donothing, close, newentry:E, deleteentry:E, openform:F. */
    public String getType() {
        return type;
    }
}
