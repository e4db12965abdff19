// Stand-in of the form platform (host), written for this project.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** The auxiliary-property editor: a small model over the combination entity of its metadata. */
public class FlexEdit extends Control {

    private IDataModel flexModel;

    public void setFlexModel(IDataModel flexModel) {
        this.flexModel = flexModel;
    }

    public IDataModel getFlexModel() {
        return flexModel;
    }
}
