// Stand-in cloud server: the items of a /ws/v1 inventory, kept as JSON objects.
package com.pelviza.stubs.server;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Items with a numeric "id" given when added, listed in the order they came and by {@link Query}. */
class Inventory {
    private final Map<Long, ObjectNode> items = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong();

    ObjectNode add(ObjectNode item) {
        long id = ids.incrementAndGet();
        items.put(id, item.put("id", id));
        return item;
    }

    ObjectNode get(long id) {
        return items.get(id);
    }

    ObjectNode remove(long id) {
        return items.remove(id);
    }

    /** The items that match the query, all of them for none. */
    @SuppressWarnings("unchecked")
    List<ObjectNode> query(String query) {
        Predicate<Map<String, ?>> condition = Query.parse(query);
        return items.values().stream().filter(item -> condition.test(Exchange.JSON.convertValue(item, Map.class)))
                .collect(Collectors.toList());
    }
}
