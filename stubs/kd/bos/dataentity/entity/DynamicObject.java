/*
 * Stand-in for the host platform's data object (the platform can't be had here): values by
 * property name, dotted paths through references, "x_id" for the id of reference x.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values held by this object, by property name; the stand-in store copies and prints them. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get("id") : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).get("id")) : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).isBlank() ? 0L : Long.parseLong(String.valueOf(value).trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** An absent collection is created empty; on this object it is kept, so rows added to it stay. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        if (name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
