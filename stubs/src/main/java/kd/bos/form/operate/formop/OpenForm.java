// Stand-in of the form platform (host), written for this project.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class OpenForm extends FormOperate {

    public OpenForm(String operateKey) {
        super(operateKey);
    }
}
