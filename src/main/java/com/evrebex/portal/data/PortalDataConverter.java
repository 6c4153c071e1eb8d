package com.evrebex.portal.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Reads answers as JSON into the declared type, or, when built with String.class, hands on the raw
 * body text. Bodies are sent as JSON.
 */
public class PortalDataConverter implements Converter {
    private static final String UTF_8 = "UTF-8";
    private final Class<?> mType;
    private final Gson mGson = new Gson();

    public PortalDataConverter() {
        this(null);
    }

    /**
     * @param type String.class for the raw body text, null to read JSON into the declared type
     */
    public PortalDataConverter(Class<?> type) {
        mType = type;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            String text = read(body.in());
            if (mType == String.class) {
                return text;
            }
            return mGson.fromJson(text, type);
        } catch (IOException | JsonParseException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            return new TypedByteArray("application/json; charset=UTF-8", mGson.toJson(object).getBytes(UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString(UTF_8);
    }
}
