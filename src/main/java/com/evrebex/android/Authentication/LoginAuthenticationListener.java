package com.evrebex.android.Authentication;

/** Told, on the main thread, how a login ended. */
public interface LoginAuthenticationListener {

    void succeed(String accountId);

    /** @param code the server's code (20011 wrong password, 20003 no such account) or 600 for no answer in time */
    void failure(int code, String message);
}
