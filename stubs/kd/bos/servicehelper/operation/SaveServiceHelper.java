/*
 * Stand-in for the host platform's save service: writes the rows to the stand-in store by id.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    public static void update(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.save(row.getDynamicObjectType().getName(), new DynamicObject[] {row});
        }
    }
}
