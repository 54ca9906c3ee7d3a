/*
 * Stand-in for the host platform's operation plug-in base: the events that the stand-in operation
 * engine (standin.OperationEngine) raises, in order, and what a plug-in may read during them.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;

    /** The rows of the operation; a plug-in may replace them in beforeExecuteOperationTransaction. */
    protected DynamicObject[] dataEntities;

    private OperateOption option;

    private OperationResult operationResult;

    /** Called by the host before the first event. */
    public void initialize(MainEntityType billEntityType, OperateOption option, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.option = option;
        this.operationResult = operationResult;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs args) {
    }

    public void onAddValidators(AddValidatorsEventArgs args) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs args) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
    }

    public void onReturnOperation(ReturnOperationArgs args) {
    }
}
