/*
 * Shared integer type codes and string keys, with two user-type values that differ by one.
 */
package com.evrebex.tracker.pedometer.common;

public class Constant {
    public static final int TYPE_EDIT_USER = 1 << 16;
    /**
     * Equals 65537, one above TYPE_EDIT_USER's 65536, so the two codes never collide.
     */
    public static final int TYPE_NEW_USER = (1 << 16) + 1;
    public static final String USER_TYPE = "user_types";
    public static final String USER_NAME = "user_name";
    public static final String KEY_POSITION = "key_position";
    public static final String KEY_CALENDAR = "key_calendar";
}
