/*
 * Stand-in for the host platform: loads from the in-memory store that SaveServiceHelper fills,
 * objects of one entity in the order they were first saved. The field list is ignored.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Entity name to its saved objects by pk. */
    public static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    /** orderBy is such as "workdate asc,modifytime desc". */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> objects = STORE.getOrDefault(entity, new LinkedHashMap<>()).values().stream()
                .filter(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)));
        if (orderBy != null) {
            Comparator<DynamicObject> order = (left, right) -> 0;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> byField = (left, right) -> QFilter.compare(left.get(words[0]), right.get(words[0]));
                order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
            }
            objects = objects.sorted(order);
        }
        return objects.toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] objects = load(entity, "id", filters);
        return objects.length > 0 ? objects[0] : null;
    }
}
