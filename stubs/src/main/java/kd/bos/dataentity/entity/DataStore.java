/*
 * Stand-in for the host platform: the in-memory store of records by entity name behind the
 * service helpers. It is filled from a JSON document {"entity": [record, ...], ...} and hands out
 * copies, so a change reaches it only through save.
 */
package kd.bos.dataentity.entity;

import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

public final class DataStore {

    /** Reads JSON numbers as BigDecimal, so ids and quantities keep every digit. */
    public static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL).create();

    private static final Map<String, List<DynamicObject>> RECORDS = new HashMap<>();

    private DataStore() {
    }

    /** Replaces all that the store holds with the records of the JSON document. */
    public static void load(Reader json) {
        Map<String, List<Map<String, Object>>> document = GSON.fromJson(json,
                new TypeToken<Map<String, List<Map<String, Object>>>>() { }.getType());
        RECORDS.clear();
        document.forEach((entity, rows) -> {
            List<DynamicObject> records = new ArrayList<>();
            rows.forEach(row -> records.add(new DynamicObject(entity, row)));
            RECORDS.put(entity, records);
        });
    }

    /** A copy of the entity's first record that passes the test, or null. */
    public static DynamicObject first(String entity, Predicate<DynamicObject> test) {
        for (DynamicObject record : RECORDS.getOrDefault(entity, List.of())) {
            if (test.test(record)) {
                return record.copy();
            }
        }
        return null;
    }

    /** A copy of the entity's record with this id, or null. */
    public static DynamicObject find(String entity, Object id) {
        return first(entity, record -> sameValue(record.get("id"), id));
    }

    /** Writes a copy of the object in place of the stored record with its id, or after the others. */
    public static void save(DynamicObject object) {
        List<DynamicObject> records = RECORDS.computeIfAbsent(object.getEntity(), entity -> new ArrayList<>());
        for (int i = 0; i < records.size(); i++) {
            if (sameValue(records.get(i).get("id"), object.get("id"))) {
                records.set(i, object.copy());
                return;
            }
        }
        records.add(object.copy());
    }

    /** Numbers are equal by value whatever their Java type; anything else by equals. */
    public static boolean sameValue(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            return new BigDecimal(stored.toString()).compareTo(new BigDecimal(wanted.toString())) == 0;
        }
        return Objects.equals(stored, wanted);
    }
}
