// Stand-in for the host platform's OperationResult.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Outcome of an operation: success flag, message and the primary keys that succeeded. */
public class OperationResult {

    private boolean success;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();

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

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
