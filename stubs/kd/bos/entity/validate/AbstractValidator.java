/*
 * Stand-in for the host platform's validator base: the rows of one operation, and the errors added
 * to them, which the stand-in operation engine (standin.OperationEngine) turns into operate infos.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities;

    private String entityKey;

    private String operateKey;

    private OperateOption option;

    private final List<IOperateInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(ExtendedDataEntity[] rows, String entityKey, String operateKey, OperateOption option) {
        this.dataEntities = rows;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
    }

    public List<IOperateInfo> getErrors() {
        return errors;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), message, false));
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), message, true));
    }
}
