/* Stand-in for the host platform: loads one record, with its entry rows, from the DataStore. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A copy of the record whose id is pk, with every property, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }
}
