// Stand-in for the maker's RCI library: checks a value sent by set_setting against the
// descriptor element of its field (type, min/max, enum values, access).
package com.pelviza.rci;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Checks field values against RCI descriptor {@code <element>} nodes, as far as the descriptor
 * expresses it: {@code type}, {@code min}/{@code max} (numbers, or lengths for text types),
 * {@code <value value=".."/>} lists of enums and {@code access="read_only"}. Types it does not
 * know are accepted as they are.
 */
public class JunitValidator {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public JunitValidator() {
    }

    /**
     * Checks a value against the descriptor element of its field.
     *
     * @param fieldDescriptor the {@code <element name=".." type=".." ...>} node
     * @param value the value sent
     * @return null if the value is valid, otherwise the reason it is not
     */
    public String validate(Element fieldDescriptor, String value) {
        if ("read_only".equalsIgnoreCase(fieldDescriptor.attributeValue("access"))) {
            return "field is read_only";
        }
        String type = fieldDescriptor.attributeValue("type", "string");
        String min = fieldDescriptor.attributeValue("min");
        String max = fieldDescriptor.attributeValue("max");
        String text = value == null ? "" : value;
        String trimmed = text.trim();
        try {
            switch (type) {
            case "string":
            case "password":
                return checkRange(text.length(), min == null ? null : Long.valueOf(min),
                        max == null ? null : Long.valueOf(max), "length ");
            case "uint32":
                return checkNumber(Long.parseLong(trimmed), min, max, 0, 0xFFFFFFFFL);
            case "int32":
                return checkNumber(Long.parseLong(trimmed), min, max, Integer.MIN_VALUE, Integer.MAX_VALUE);
            case "enum":
                return enumValues(fieldDescriptor).contains(trimmed) ? null
                        : trimmed + " is not one of " + enumValues(fieldDescriptor);
            case "boolean":
                return trimmed.matches("(?i)true|false|on|off|1|0") ? null : trimmed + " is not a " + type + " value";
            case "ipv4":
                return IPV4.matcher(trimmed).matches() ? null : trimmed + " is not an IPv4 address";
            default:
                return null;
            }
        } catch (NumberFormatException e) {
            return "'" + trimmed + "' is not a " + type + " value";
        }
    }

    private static List<String> enumValues(Element fieldDescriptor) {
        List<String> values = new ArrayList<String>();
        for (Object v : fieldDescriptor.elements("value")) {
            values.add(((Element) v).attributeValue("value"));
        }
        return values;
    }

    private static String checkNumber(long n, String min, String max, long lowest, long highest) {
        String reason = checkRange(n, lowest, highest, "");
        if (reason == null) {
            reason = checkRange(n, min == null ? null : Long.valueOf(min.trim()),
                    max == null ? null : Long.valueOf(max.trim()), "");
        }
        return reason;
    }

    private static String checkRange(long n, Long min, Long max, String what) {
        if (min != null && n < min) {
            return what + n + " is below the minimum of " + min;
        }
        if (max != null && n > max) {
            return what + n + " is over the maximum of " + max;
        }
        return null;
    }
}
