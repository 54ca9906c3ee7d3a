/*
 * Stand-in for the sibling module's data service of one entity, over the stand-in store: queries
 * return copies with the selected properties, save and update write them back by id.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return Store.query(entityName, selectProperties, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters);
    }

    public Object[] save(DynamicObject[] rows) {
        return Store.save(entityName, rows);
    }

    public void update(DynamicObject[] rows) {
        Store.save(entityName, rows);
    }

    public void updateOne(DynamicObject row) {
        Store.save(entityName, new DynamicObject[] {row});
    }
}
