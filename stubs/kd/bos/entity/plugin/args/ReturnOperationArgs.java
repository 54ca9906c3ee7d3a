/*
 * Stand-in for the host platform's event args of onReturnOperation: the operation result.
 */
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs {

    private final OperationResult operationResult;

    public ReturnOperationArgs(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
