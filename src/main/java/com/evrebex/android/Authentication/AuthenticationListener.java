package com.evrebex.android.Authentication;

/** Told, on the main thread, how a register or password reset request ended. */
public interface AuthenticationListener {

    void succeed(int status);

    /** @param status the server's code (20033 account exists, 20003 no such account, 20010 wrong code) or 600 for no answer in time */
    void failure(int status, String reason);
}
