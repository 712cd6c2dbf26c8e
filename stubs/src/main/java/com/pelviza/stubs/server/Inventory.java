// Stand-in cloud server: the items of a /ws/v1 inventory, kept as JSON objects, their queries and pages.
package com.pelviza.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Items with a numeric "id" given when added, listed in the order they came. A query is clauses
 * joined by " and ", each {@code field='value'}, {@code field contains 'value'} or
 * {@code field startsWith 'value'}; a field is a dotted path into the item, and an array field
 * matches when one of its elements does.
 */
class Inventory {
    private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w.]+)\\s*(=|\\scontains\\s|\\sstartsWith\\s)\\s*'?([^']*)'?\\s*");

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

    /** The items that match the query, all of them for a null or empty one. */
    List<ObjectNode> query(String query) {
        return items.values().stream().filter(item -> query == null || query.isEmpty() || matches(item, query))
                .collect(Collectors.toList());
    }

    private static boolean matches(JsonNode item, String query) {
        for (String clause : query.split(" and ")) {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) throw new IllegalArgumentException("Unsupported query: " + clause);
            JsonNode field = item;
            for (String name : m.group(1).split("\\.")) {
                field = field.path(name);
            }
            String op = m.group(2).trim(), wanted = m.group(3);
            boolean found = false;
            for (JsonNode value : field.isArray() ? field : List.of(field)) {
                String text = value.isValueNode() ? value.asText() : null;
                found |= text != null && (op.equals("startsWith") ? text.startsWith(wanted)
                        : op.equals("contains") && !field.isArray() ? text.contains(wanted) : text.equals(wanted));
            }
            if (!found) return false;
        }
        return true;
    }

    /** The one page of a list: {@code {"count":n,"size":n,"list":[…]}}. */
    static ObjectNode page(List<? extends JsonNode> list) {
        ObjectNode page = Exchange.JSON.createObjectNode().put("count", list.size()).put("size", list.size());
        page.putArray("list").addAll(list);
        return page;
    }
}
