/*
 * Replacement for the bridge class of the maker's own WebView bridge library
 * (com.flipboard:goldengate), which this project does not use even where it is served. It keeps the
 * name the app calls it by. The app gives it the JSON serializer that bridges use to turn the
 * arguments and results passed between Java and JavaScript into JSON and back.
 */
package com.flipboard.goldengate;

public final class c_2 {
    private static volatile JsonSerializer jsonSerializer;

    private c_2() {
    }

    public static void setJsonSerializer(JsonSerializer serializer) {
        jsonSerializer = serializer;
    }

    public static JsonSerializer getJsonSerializer() {
        JsonSerializer serializer = jsonSerializer;
        if (serializer == null) throw new IllegalStateException("no JSON serializer set on the bridge");
        return serializer;
    }

    /** A value as JSON for the JavaScript side. */
    public static String toJson(Object value) {
        return getJsonSerializer().toJson(value);
    }

    /** A JSON value from the JavaScript side as a Java value. */
    public static <T> T fromJson(String json, Class<T> type) {
        return getJsonSerializer().fromJson(json, type);
    }
}
