/*
 * Replacement for the maker's own WebView bridge library (com.flipboard:goldengate), which this
 * project does not use even where it is served: the serializer the bridge class c_2 is given.
 */
package com.flipboard.goldengate;

public interface JsonSerializer {
    <T> String toJson(T value);

    <T> T fromJson(String json, Class<T> type);
}
