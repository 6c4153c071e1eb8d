/*
 * Abstract two-way converter: the getters name the Java type and its stored type, and serialize
 * and deserialize map values between them.
 */
package com.evrebex.portal.data.activeandroid.serializer;

public abstract class TypeSerializer {
    //
    // Abstract methods
    //

    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
