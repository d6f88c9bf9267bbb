// Stand-in for the host platform's ValidationErrorInfo.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/** One error recorded by a validator against a data entity. */
public class ValidationErrorInfo {

    private final ExtendedDataEntity dataEntity;
    private final String message;
    private final boolean fatal;

    public ValidationErrorInfo(ExtendedDataEntity dataEntity, String message, boolean fatal) {
        this.dataEntity = dataEntity;
        this.message = message;
        this.fatal = fatal;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFatal() {
        return fatal;
    }
}
