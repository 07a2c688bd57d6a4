/*
 * Stand-in for the host platform: one record, or one entry row, of an entity in the DataStore.
 * A reference property holds the referenced record's id; getDynamicObject answers that record.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicObject {

    /** The entity that each reference property points to. */
    private static final Map<String, String> REFERENCES = Map.of(
            "receivablessupp", "bd_supplier",
            "asstact", "bd_supplier",
            "exratetable", "bd_rateofexchange",
            "material", "bd_material",
            "measureunit", "bd_measureunits",
            "e_baseunit", "bd_measureunits",
            "taxrateid", "bd_taxrate",
            "currentunit", "bd_measureunits",
            "destunit", "bd_measureunits");

    private final String entity;
    private final Map<String, Object> values = new HashMap<>();

    /** Copies the values; a list becomes a collection of entry rows, each copied too. */
    DynamicObject(String entity, Map<String, Object> values) {
        this.entity = entity;
        values.forEach((name, value) -> this.values.put(name, value instanceof List ? rows(name, (List<?>) value) : value));
    }

    @SuppressWarnings("unchecked")
    private static DynamicObjectCollection rows(String entity, List<?> rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Object row : rows) {
            collection.add(row instanceof DynamicObject ? ((DynamicObject) row).copy()
                    : new DynamicObject(entity, (Map<String, Object>) row));
        }
        return collection;
    }

    String getEntity() {
        return entity;
    }

    DynamicObject copy() {
        return new DynamicObject(entity, values);
    }

    /** The value of a property, or of a dotted path that follows references; null when empty. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        DynamicObject target = getDynamicObject(path.substring(0, dot));
        return target == null ? null : target.get(path.substring(dot + 1));
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    /** Any number, or a numeric text, as a long; 0 when empty. */
    public long getLong(String path) {
        BigDecimal value = getBigDecimal(path);
        return value == null ? 0L : value.longValue();
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? null : new BigDecimal(value.toString());
    }

    /** The record that a reference property points to, or null when it is empty or points to none. */
    public DynamicObject getDynamicObject(String name) {
        Object id = values.get(name);
        return id == null ? null : DataStore.find(REFERENCES.get(name), id);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }
}
