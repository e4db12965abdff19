// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getEntityId();

    String getPageId();

    IDataModel getModel();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    Control getControl(String key);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void close();
}
