// Stand-in of the form platform (host), written for this project.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Records a failure of the bill pk, also as a validation error. */
    public void addError(Object pk, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(message, level, pk);
        errors.add(info);
        ValidateResult result = new ValidateResult();
        result.getAllErrorInfo().add(info);
        validateResult.getValidateErrors().add(result);
        success = false;
        this.message = this.message.isEmpty() ? message : this.message + "\n" + message;
    }

    @Override
    public String toString() {
        return (success ? "success " + successPkIds : "failed: " + message);
    }
}
