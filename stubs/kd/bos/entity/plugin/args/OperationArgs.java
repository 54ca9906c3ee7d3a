/*
 * Stand-in for the host platform's event args that carry the rows of the operation.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationArgs {

    private final DynamicObject[] dataEntities;

    public OperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
