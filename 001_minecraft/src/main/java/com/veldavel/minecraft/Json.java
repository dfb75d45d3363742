/*
 * Writes flat JSON objects from maps and reads single string fields back out of JSON text by
 * scanning characters, without building a tree. getString and getNestedString use findValueStart
 * to locate a key of the outermost object and findStringEnd to skip string literals, then unescape
 * the text found. A missing key, a value that is not a string, or an unterminated string yields
 * the empty string instead of an error.
 */
package com.veldavel.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

final class Json {
    private Json() {}

    /**
     * Entries are written in the map's iteration order, so a LinkedHashMap from newObject keeps
     * insertion order, while Map.of gives no fixed order.
     */
    static String toJson(Map<String, ?> map) {
        StringBuilder builder = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (!first) builder.append(',');
            first = false;
            builder.append(quote(entry.getKey())).append(':').append(encodeValue(entry.getValue()));
        }
        return builder.append('}').toString();
    }

    static Map<String, Object> newObject() {
        return new LinkedHashMap<>();
    }

    static String getString(String json, String field) {
        int start = findValueStart(json, field);
        // Only a value that begins with a quote counts; a number, object or null value returns ""
        // just like an absent key.
        if (start < 0 || json.charAt(start) != '"') return "";
        int end = findStringEnd(json, start);
        return end < 0 ? "" : unescape(json.substring(start + 1, end));
    }

    private static int findStringEnd(String json, int start) {
        // Begins just after the opening quote at start; a backslash skips the next character, so
        // an escaped quote does not end the string. Returns -1 when no closing quote follows.
        for (int index = start + 1; index < json.length(); index++) {
            char current = json.charAt(index);
            if (current == '\\') index++;
            else if (current == '"') return index;
        }
        return -1;
    }

    // Finds the start of the value for a key of the top-level object.
    private static int findValueStart(String json, String field) {
        // depth counts braces and brackets seen outside strings, so keys of the outermost object
        // sit at depth 1. Example: in {"a":{"type":"x"},"type":"y"} the inner "type" is at depth 2
        // and skipped, and the result points at the quote before y. When a key repeats, the first
        // match wins.
        int depth = 0;
        for (int index = 0; index < json.length(); index++) {
            char current = json.charAt(index);
            if (current == '{' || current == '[') {
                depth++;
                continue;
            }
            if (current == '}' || current == ']') {
                depth--;
                continue;
            }
            if (current != '"') continue;

            int stringEnd = findStringEnd(json, index);
            if (stringEnd < 0) return -1;

            int cursor = stringEnd + 1;
            while (cursor < json.length() && Character.isWhitespace(json.charAt(cursor))) cursor++;
            if (depth == 1 && cursor < json.length() && json.charAt(cursor) == ':'
                && unescape(json.substring(index + 1, stringEnd)).equals(field)) {
                cursor++;
                while (cursor < json.length() && Character.isWhitespace(json.charAt(cursor))) cursor++;
                // Returns -1 when nothing follows the colon, so callers can call charAt on any
                // non-negative result.
                return cursor < json.length() ? cursor : -1;
            }
            // Every string, key or value, is jumped over whole, so braces or colons inside string
            // text never change depth.
            index = stringEnd;
        }
        return -1;
    }

    static String getNestedString(String json, String field, String nestedField) {
        int start = findValueStart(json, field);
        // The field's value must be an object; its closing brace is found by counting braces while
        // skipping strings, and getString then searches just that object's text, where its own
        // keys are at depth 1.
        if (start < 0 || json.charAt(start) != '{') return "";
        int depth = 0;
        for (int index = start; index < json.length(); index++) {
            char current = json.charAt(index);
            if (current == '"') {
                index = findStringEnd(json, index);
                if (index < 0) return "";
            } else if (current == '{') {
                depth++;
            } else if (current == '}' && --depth == 0) {
                return getString(json.substring(start, index + 1), nestedField);
            }
        }
        return "";
    }

    private static String encodeValue(Object value) {
        // Everything other than numbers and booleans is quoted from String.valueOf, so a null
        // value becomes the string "null".
        if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        return quote(String.valueOf(value));
    }

    private static String quote(String value) {
        // Backslashes are doubled first; doing it later would double the backslashes just added
        // for quotes and line breaks.
        return "\"" + value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "\\r")
            .replace("\n", "\\n") + "\"";
    }

    private static String unescape(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current == '\\' && index + 1 < value.length()) {
                char next = value.charAt(++index);
                switch (next) {
                    case '"' -> builder.append('"');
                    case '\\' -> builder.append('\\');
                    case '/' -> builder.append('/');
                    case 'b' -> builder.append('\b');
                    case 'f' -> builder.append('\f');
                    case 'n' -> builder.append('\n');
                    case 'r' -> builder.append('\r');
                    case 't' -> builder.append('\t');
                    case 'u' -> {
                        if (index + 4 < value.length()) {
                            String hex = value.substring(index + 1, index + 5);
                            try {
                                builder.append((char) Integer.parseInt(hex, 16));
                                index += 4;
                            } catch (NumberFormatException ignored) {
                                builder.append("\\u");
                            }
                        } else {
                            builder.append("\\u");
                        }
                    }
                    // An unknown escape keeps only the escaped character and drops the backslash;
                    // a lone trailing backslash is copied as is.
                    default -> builder.append(next);
                }
            } else {
                builder.append(current);
            }
        }
        return builder.toString();
    }
}
