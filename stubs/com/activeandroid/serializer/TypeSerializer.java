// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.serializer;

/**
 * Converts a field type the database cannot hold into one it can (String, Long, Integer, Double,
 * byte[] ...) and back. Registered through the manifest meta-data AA_SERIALIZERS.
 */
public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
