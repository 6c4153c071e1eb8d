/*
 * Converts UUID values to their String form and back, passing null through in both directions.
 */
package com.evrebex.portal.data.activeandroid.serializer;

import java.util.UUID;

public final class UUIDSerializer extends TypeSerializer {
    @Override
    public Class<?> getDeserializedType() {
        return UUID.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        return data == null ? null : ((UUID) data).toString();
    }

    @Override
    public UUID deserialize(Object data) {
        // A non-String value throws ClassCastException, and a malformed string makes
        // UUID.fromString throw IllegalArgumentException.
        return data == null ? null : UUID.fromString((String) data);
    }
}
