// Stand-in for the host platform's AbstractValidator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Base of operation validators. The operation runtime calls initialize, then validate, then
 * reads the recorded errors.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String operationName;
    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

    public void initialize(String operateKey, String operationName, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.dataEntities = dataEntities;
        errorInfos.clear();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorInfos.add(new ValidationErrorInfo(dataEntity, message, false));
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorInfos.add(new ValidationErrorInfo(dataEntity, message, true));
    }

    public List<ValidationErrorInfo> getErrorInfos() {
        return errorInfos;
    }
}
