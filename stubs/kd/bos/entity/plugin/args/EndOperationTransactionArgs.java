/*
 * Stand-in for the host platform's event args of the operation step of the same name.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationArgs {

    public EndOperationTransactionArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
