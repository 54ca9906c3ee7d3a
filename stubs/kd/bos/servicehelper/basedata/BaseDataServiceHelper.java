/*
 * Stand-in for the host platform's base data service: the rows of an entity that an org may use,
 * those it created (createorg) or is a use org of (useorg).
 */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter,
        String selectFields) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        Arrays.stream(Store.query(entityName, selectFields + ",createorg,useorg", filter))
            .filter(row -> row.getLong("createorg.id") == orgId || row.getDynamicObjectCollection("useorg").stream()
                .anyMatch(useOrg -> useOrg.getLong("fbasedataid_id") == orgId))
            .forEach(rows::add);
        return rows;
    }
}
