// Stand-in cloud server: the query conditions of the /ws/v1 inventories.
package com.pelviza.stubs.server;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A condition such as {@code (vendor_id=4261412870 or vendor_id=1) and (group='Lab' or group='')}:
 * terms {@code name=value}, {@code name contains value} or {@code name startsWith value} (the value
 * quoted or bare) joined by "and" and "or", "and" binding tighter, and parentheses. A term holds
 * when the item's field, as text, equals, contains or starts with the value; a dotted name is a
 * field of a field, and a list field holds when one of its elements does. No condition holds for
 * every item.
 */
class Query {
    private static final Pattern TOKEN = Pattern.compile("\\(|\\)|([\\w.]+)\\s*(=|contains|startsWith)\\s*(?:'([^']*)'|([^\\s()]+))|[^\\s()]+");

    static Predicate<Map<String, ?>> parse(String condition) {
        Deque<String[]> tokens = new ArrayDeque<>();
        Matcher m = TOKEN.matcher(condition == null ? "" : condition);
        while (m.find()) tokens.add(new String[] {m.group(), m.group(1), m.group(3) != null ? m.group(3) : m.group(4), m.group(2)});
        if (tokens.isEmpty()) return item -> true;
        Predicate<Map<String, ?>> p = or(tokens);
        if (!tokens.isEmpty()) throw new IllegalArgumentException("Unexpected '" + tokens.peek()[0] + "' in query " + condition);
        return p;
    }

    private static Predicate<Map<String, ?>> or(Deque<String[]> tokens) {
        Predicate<Map<String, ?>> p = and(tokens);
        while (next(tokens, "or")) p = p.or(and(tokens));
        return p;
    }

    private static Predicate<Map<String, ?>> and(Deque<String[]> tokens) {
        Predicate<Map<String, ?>> p = term(tokens);
        while (next(tokens, "and")) p = p.and(term(tokens));
        return p;
    }

    private static Predicate<Map<String, ?>> term(Deque<String[]> tokens) {
        String[] t = tokens.poll();
        if (t != null && t[0].equals("(")) {
            Predicate<Map<String, ?>> p = or(tokens);
            if (next(tokens, ")")) return p;
        } else if (t != null && t[1] != null) {
            return item -> values(item, t[1]).anyMatch(v -> t[3].equals("=") ? v.equals(t[2]) : t[3].equals("contains") ? v.contains(t[2]) : v.startsWith(t[2]));
        }
        throw new IllegalArgumentException("Incomplete query at '" + (t == null ? "" : t[0]) + "'");
    }

    /** The texts of the field at the dotted name: a list's elements, or the one value. */
    private static Stream<String> values(Object item, String name) {
        for (String field : name.split("\\.")) item = item instanceof Map ? ((Map<?, ?>) item).get(field) : null;
        return (item instanceof List ? ((List<?>) item).stream() : Stream.of(item)).map(String::valueOf);
    }

    private static boolean next(Deque<String[]> tokens, String word) {
        boolean found = !tokens.isEmpty() && tokens.peek()[0].equalsIgnoreCase(word);
        if (found) tokens.poll();
        return found;
    }
}
