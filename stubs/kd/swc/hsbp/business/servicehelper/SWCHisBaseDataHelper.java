/*
 * Stand-in for the sibling module's history base data helper: every property that the stand-in
 * store holds for an entity.
 */
package kd.swc.hsbp.business.servicehelper;

import standin.Store;

public class SWCHisBaseDataHelper {

    public static String getSelectProperties(String entityName) {
        return String.join(",", Store.propertyNames(entityName));
    }
}
