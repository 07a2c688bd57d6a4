/* Stand-in for the host platform: queries the DataStore. */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** A copy of the entity's first record that matches every filter, with every property, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.first(entityName, record -> Arrays.stream(filters)
                .allMatch(filter -> DataStore.sameValue(record.get(filter.getProperty()), filter.getValue())));
    }
}
