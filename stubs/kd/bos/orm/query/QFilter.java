/*
 * Stand-in for the host platform: a condition on one property with "=", "in", ">=" or "<=",
 * plus the conditions joined to it by and(). A property holding an object compares by its pk,
 * numbers by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject object) {
        Object actual = object.get(property);
        boolean matched;
        switch (cp) {
            case "in":
                matched = ((Collection<?>) value).stream().anyMatch(item -> actual != null && compare(actual, item) == 0);
                break;
            case ">=":
                matched = actual != null && compare(actual, value) >= 0;
                break;
            case "<=":
                matched = actual != null && compare(actual, value) <= 0;
                break;
            default:
                matched = actual != null && compare(actual, value) == 0;
        }
        return matched && joined.stream().allMatch(filter -> filter.test(object));
    }

    /** Orders values as the store does: null first, objects by pk, numbers by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return ((Comparable) left).compareTo(right);
    }
}
