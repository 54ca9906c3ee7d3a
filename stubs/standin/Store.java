/*
 * Stand-in for the host platform's database (the platform can't be had here): one in-memory table
 * per entity name, whose case does not matter. Queries return copies; save writes rows back by id
 * and gives new rows and entry rows their ids.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every table in one case-insensitive map guarded by the class lock, with one id counter
 * shared by all entities and entry rows. save gives rows and entry rows with id 0 the next counter
 * value and lifts the counter to any larger id it sees, so after saving id 7 a new row gets 8.
 * save merges values over the stored row, so properties it lacks keep their stored values.
 * snapshot deep-copies all tables and restore makes such a copy the live tables; clear empties the
 * tables but keeps the counter.
 */
public final class Store {

    private static Map<String, Map<Long, DynamicObject>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private static long lastId;

    private Store() {
    }

    public static synchronized void clear() {
        tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    public static synchronized boolean hasTable(String entityName) {
        return tables.containsKey(entityName);
    }

    /** Copies of the rows that meet all filters, with the top-level properties that the selection names. */
    public static synchronized DynamicObject[] query(String entityName, String selectProperties, QFilter... filters) {
        Set<String> selected = new LinkedHashSet<>();
        for (String property : selectProperties.split(",")) {
            selected.add(property.trim().split("\\.")[0]);
        }
        boolean all = selected.contains("*") || selected.contains("");
        selected.add("id");
        return tables.getOrDefault(entityName, Map.of()).values().stream()
            .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
            .map(row -> copy(row, row.getDynamicObjectType(), all ? null : selected))
            .toArray(DynamicObject[]::new);
    }

    /** Writes the rows into the entity's table: new ids first, then their values over the stored ones. */
    public static synchronized Object[] save(String entityName, DynamicObject[] rows) {
        Map<Long, DynamicObject> table = tables.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
        DynamicObjectType type = Metadata.typeOf(entityName);
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            assignIds(rows[i]);
            ids[i] = rows[i].getLong("id");
            DynamicObject stored = table.computeIfAbsent(rows[i].getLong("id"), id -> new DynamicObject(type));
            rows[i].getValues().forEach((name, value) -> stored.set(name, copyValue(value)));
        }
        return ids;
    }

    public static synchronized void delete(String entityName, Collection<Long> ids) {
        tables.getOrDefault(entityName, new LinkedHashMap<>()).keySet().removeAll(ids);
    }

    public static synchronized List<String> propertyNames(String entityName) {
        Set<String> names = new LinkedHashSet<>();
        tables.getOrDefault(entityName, Map.of()).values().forEach(row -> names.addAll(row.getValues().keySet()));
        return new ArrayList<>(names);
    }

    public static synchronized Map<String, List<DynamicObject>> tables() {
        Map<String, List<DynamicObject>> copies = new TreeMap<>();
        tables.forEach((name, rows) -> copies.put(name, Arrays.asList(query(name, "*"))));
        return copies;
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copies = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        tables.forEach((name, rows) -> {
            Map<Long, DynamicObject> rowCopies = new LinkedHashMap<>();
            rows.forEach((id, row) -> rowCopies.put(id, copy(row, row.getDynamicObjectType(), null)));
            copies.put(name, rowCopies);
        });
        return copies;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    private static void assignIds(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0) {
            row.set("id", ++lastId);
        } else {
            lastId = Math.max(lastId, id);
        }
        row.getValues().values().stream().filter(DynamicObjectCollection.class::isInstance)
            .forEach(entries -> ((DynamicObjectCollection) entries).forEach(Store::assignIds));
    }

    private static DynamicObject copy(DynamicObject row, DynamicObjectType type, Set<String> selected) {
        DynamicObject copy = new DynamicObject(type);
        row.getValues().forEach((name, value) -> {
            if (selected == null || selected.contains(name)) {
                copy.set(name, copyValue(value));
            }
        });
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            return copy(row, row.getDynamicObjectType(), null);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            rows.forEach(row -> copies.add(copy(row, row.getDynamicObjectType(), null)));
            return copies;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
