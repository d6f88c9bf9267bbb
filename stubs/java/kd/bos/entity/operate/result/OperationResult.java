// Stand-in for the host platform's OperationResult.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Outcome of an operation: success flag, message, whether the view shows it, the primary keys
 * that went through, and every error (validator messages and the error that stopped the
 * operation).
 */
public class OperationResult {

    private boolean success;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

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

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Validator errors and the error that stopped the operation, in the order they arose. */
    public List<ValidationErrorInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }
}
