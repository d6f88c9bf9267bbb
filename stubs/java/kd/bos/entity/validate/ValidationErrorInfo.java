// Stand-in for the host platform's ValidationErrorInfo.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/** One error recorded against a data entity (null when the error concerns the whole operation). */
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

    @Override
    public String toString() {
        return message;
    }
}
