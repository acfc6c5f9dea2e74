// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.serializer;

/**
 * Turns a field value into a value SQLite can store. Only the members the app calls are here;
 * Cache.getParserForType returns none, since every stored field has a built-in SQL type.
 */
public abstract class TypeSerializer {

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);
}
