package com.evrebex.tracker.pedometer.user;

import com.evrebex.android.Await;
import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Authentication.AuthenticationListener;
import com.evrebex.android.Authentication.LoginAuthenticationListener;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.tracker.pedometer.database.Accounts;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.robolectric.RuntimeEnvironment;

/** Test setup: an account on the stand-in server, and its records read or written as the server holds them. */
public class TestAccount {

    private static String sAnswer;

    /** Registers the account at the server, or with login also signs in and stores it as the app does; gives its id. */
    public static String register(String email, String password, boolean login) {
        AuthenticationHelper helper = AuthenticationHelper.getInstance(RuntimeEnvironment.getApplication());
        sAnswer = null;
        helper.register(email, password, "key", "secret", new AuthenticationListener() {
            public void succeed(int status) {
                sAnswer = "ok";
            }

            public void failure(int status, String reason) {
                sAnswer = "failed " + status;
            }
        });
        Await.until(() -> sAnswer != null);
        if (!login || !sAnswer.equals("ok")) {
            return sAnswer;
        }
        sAnswer = null;
        helper.login(email, password, "key", "secret", new LoginAuthenticationListener() {
            public void succeed(String accountId) {
                sAnswer = accountId;
            }

            public void failure(int code, String message) {
                sAnswer = "failed " + code;
            }
        });
        Await.until(() -> sAnswer != null);
        Accounts account = new Accounts(RuntimeEnvironment.getApplication());
        account.setAccountName(email);
        account.setServerId(sAnswer);
        account.saveToDatabase();
        return sAnswer;
    }

    /** Sends a request to the server's cloud data with the signed-in token; gives the answer's body. */
    public static String data(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + CloudServer.PORT + "/portal/api/cloud/data/" + path + ".json").openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("accessToken",
                AuthenticationHelper.getInstance(RuntimeEnvironment.getApplication()).getAccessToken());
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        try (Scanner in = new Scanner(connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
