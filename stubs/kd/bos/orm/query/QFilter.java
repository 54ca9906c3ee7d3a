/*
 * Stand-in for the host platform's query filter over the stand-in store: "=", "!=", "in" and
 * "not in" (a collection, an array or one value); a reference compares by its id.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Set<String> values;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        this.values = items.stream().map(QFilter::key).collect(Collectors.toSet());
    }

    /** Whether a row of the store meets this filter. */
    public boolean test(DynamicObject row) {
        boolean found = values.contains(key(row.get(property)));
        switch (cp) {
            case "=":
            case QCP.in:
                return found;
            case "!=":
            case "not in":
                return !found;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
