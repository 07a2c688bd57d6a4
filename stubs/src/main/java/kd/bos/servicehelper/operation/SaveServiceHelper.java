/* Stand-in for the host platform: saves records to the DataStore. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.save(object);
        }
    }
}
