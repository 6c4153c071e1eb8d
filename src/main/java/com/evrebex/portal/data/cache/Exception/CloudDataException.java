package com.evrebex.portal.data.cache.Exception;

/** A cloud request that got no answer, or one that could not be read. */
public class CloudDataException extends Exception {

    public CloudDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
