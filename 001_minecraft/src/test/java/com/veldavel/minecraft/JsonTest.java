/*
 * Checks that Json writes strings so they read back unchanged, and that its lookups match only
 * top-level keys.
 */
package com.veldavel.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    void writtenStringsReadBackUnchanged() {
        Map<String, Object> object = Json.newObject();
        // The quote, backslash and newline must come out escaped as \", \\ and \n, as the expected
        // text on the next assert shows.
        object.put("text", "say \"hi\"\\\nnext line");
        object.put("port", 25565);
        object.put("ok", true);
        String json = Json.toJson(object);
        assertEquals("{\"text\":\"say \\\"hi\\\"\\\\\\nnext line\",\"port\":25565,\"ok\":true}", json);
        assertEquals("say \"hi\"\\\nnext line", Json.getString(json, "text"));
        assertEquals("\u00e9/", Json.getString("{\"a\": \"\\u00e9\\/\"}", "a"));
    }

    @Test
    void onlyTopLevelKeysMatch() {
        // "id" also appears nested, as a string value under "type" and inside an array, but only
        // the top-level key matches, giving "outer".
        String json = "{\"service\":{\"id\":\"inner\",\"name\":\"a\\\"}b\"},\"type\":\"id\",\"list\":[{\"id\":\"x\"}],\"id\":\"outer\"}";
        assertEquals("outer", Json.getString(json, "id"));
        assertEquals("inner", Json.getNestedString(json, "service", "id"));
        assertEquals("a\"}b", Json.getNestedString(json, "service", "name"));
        // A key that exists only at a nested level, or a non-string value such as a port number,
        // reads as "".
        assertEquals("", Json.getString("{\"service\":{\"id\":\"inner\"}}", "id"));
        assertEquals("", Json.getString("{\"port\":25565}", "port"));
        assertEquals("", Json.getNestedString("{\"service\":\"flat\"}", "service", "id"));
    }
}
