/*
 * Numeric error codes kept as named constants so result codes are compared by name rather than raw
 * numbers.
 */
package com.evrebex.tracker.pedometer.common;

public class ErrorCode {
    public static final int TIME_OUT = 600;
    public static final int USER_NOT_EXIST = 20003;
    public static final int PASSWORD_ERROR = 20011;
    public static final int USER_HAS_EXIST = 20033;
    public static final int PERSON_NOT_CREATE = 404;
}
