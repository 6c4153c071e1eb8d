/*
 * Each public call wraps its listener in a Reply and hands it to request, which posts the fields
 * as JSON from a new thread and then uses a main-looper Handler to run the Reply's succeed or
 * failure. Only the application context is kept. Login is the only reply that writes state: it
 * stores the token in the "authentication" preferences before telling its listener. A request
 * succeeds only when its final status is exactly 200, whether that comes from HTTP or from the
 * body's "status" field; any other status, including no answer, goes to failure.
 */
package com.evrebex.android.Authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.evrebex.android.Utils.ManifestMetadata;
import com.evrebex.portal.data.DefaultConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in at the cloud server (<server>/portal/api/account/<action>.json): register, login and
 * password reset. The access token of the last login is kept in the shared preferences, so it
 * lasts across restarts. Listeners are told on the main thread; a request that gets no answer in
 * time fails with 600.
 */
public class AuthenticationHelper {

    /**
     * This is the status reported when an IOException is thrown before getResponseCode returns,
     * for example on a connect or read timeout or a malformed URL; the message is then the
     * exception's text.
     */
    public static final int TIME_OUT = 600;

    private static final int SUCCEED = 200;
    private static final String PATH = "/portal/api/account/";
    private static final String PREFERENCES = "authentication";
    private static final String ACCESS_TOKEN = "accessToken";

    /**
     * The single instance, replaced in getInstance when the application context it holds is not
     * the one passed in.
     */
    private static AuthenticationHelper sInstance;

    private final Context mContext;

    private AuthenticationHelper(Context context) {
        mContext = context;
    }

    /** One helper per application context. */
    public static synchronized AuthenticationHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The identity comparison builds a new helper whenever the caller's application context is
        // a different object; otherwise every caller shares one instance.
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new AuthenticationHelper(application);
        }
        return sInstance;
    }

    /** The token of the last login, or null. */
    public String getAccessToken() {
        // Stays null until a login succeeds; a login answer without accessToken stores "" because
        // optString returns "" for a missing key.
        return preferences().getString(ACCESS_TOKEN, null);
    }

    public void login(String account, String password, String appKey, String appSecret,
                      final LoginAuthenticationListener listener) {
        // Login sends no authCode, and its own Reply stores the token before the listener hears of
        // success.
        request("login", account, password, appKey, appSecret, null, new Reply() {
            @Override
            void succeed(JSONObject answer) {
                // commit() writes synchronously, so by the time listener.succeed runs,
                // getAccessToken and a newly built DataManager already see the new token.
                preferences().edit().putString(ACCESS_TOKEN, answer.optString(ACCESS_TOKEN)).commit();
                // Gives "" if the answer has no accountId.
                listener.succeed(answer.optString("accountId"));
            }

            @Override
            void failure(int status, String message) {
                listener.failure(status, message);
            }
        });
    }

    public void register(String account, String password, String appKey, String appSecret,
                         AuthenticationListener listener) {
        // On success the listener gets only the SUCCEED constant; the answer body is dropped by
        // reply().
        request("register", account, password, appKey, appSecret, null, reply(listener));
    }

    /** Asks the server to send a code for resetPassword to the account's email. */
    public void getRestPasswordAuthCode(String email, String appKey, String appSecret,
                                        AuthenticationListener listener) {
        // The email travels in the "account" field, and password and authCode are null, so put()
        // leaves those keys out of the body.
        request("password/code", email, null, appKey, appSecret, null, reply(listener));
    }

    public void resetPassword(String email, String newPassword, String appKey, String appSecret,
                              String authCode, AuthenticationListener listener) {
        request("password/reset", email, newPassword, appKey, appSecret, authCode, reply(listener));
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private abstract static class Reply {
        abstract void succeed(JSONObject answer);

        abstract void failure(int status, String message);
    }

    /**
     * Shared by register and both password calls; succeed ignores the answer and passes 200.
     */
    private static Reply reply(final AuthenticationListener listener) {
        return new Reply() {
            @Override
            void succeed(JSONObject answer) {
                listener.succeed(SUCCEED);
            }

            @Override
            void failure(int status, String message) {
                listener.failure(status, message);
            }
        };
    }

    /** POSTs the fields as JSON on a background thread; the answer's status decides the reply. */
    private void request(String action, final String account, final String password, final String appKey,
                         final String appSecret, final String authCode, final Reply reply) {
        // For example, action "password/code" gives
        // <server>/portal/api/account/password/code.json.
        final String url = ManifestMetadata.getServerIp(mContext) + PATH + action + ".json";
        // The Handler is bound to the main looper rather than the caller's thread, so callers on
        // any thread still get their reply on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These defaults are what the reply sees if an exception is thrown before they are
                // overwritten.
                int status = TIME_OUT;
                String message = null;
                JSONObject answer = null;
                try {
                    // org.json's put removes a key whose value is null, so null fields are omitted
                    // from the body rather than sent as null.
                    JSONObject body = new JSONObject().put("account", account).put("password", password)
                            .put("appKey", appKey).put("appSecret", appSecret).put("authCode", authCode);
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(DefaultConfig.getConnectTimeout());
                    connection.setReadTimeout(DefaultConfig.getReadTimeout());
                    connection.setRequestMethod("POST");
                    // The application header is sent only when an app key is given.
                    if (appKey != null) {
                        connection.setRequestProperty("application", appKey);
                    }
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    status = connection.getResponseCode();
                    // Status 400 and above is read from the error stream, which can be null;
                    // read() then returns "".
                    message = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    answer = new JSONObject(message);
                    // The body's status overrides HTTP's: for example, HTTP 200 with
                    // {"status":20011} becomes 20011 and goes to failure, while a body without
                    // "status" keeps 200.
                    status = answer.optInt("status", status);
                    message = answer.optString("message");
                } catch (IOException e) {
                    // An IOException thrown after getResponseCode keeps that HTTP code, so only
                    // failures before it report 600.
                    message = e.toString();
                } catch (JSONException e) {
                    // not JSON: the HTTP status and the text stand
                }
                // The anonymous Runnable needs final copies of values that were reassigned above.
                final int finalStatus = status;
                final String finalMessage = message;
                final JSONObject finalAnswer = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalStatus == SUCCEED) {
                            reply.succeed(finalAnswer);
                        } else {
                            reply.failure(finalStatus, finalMessage);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns "" for a null stream and closes the stream only when it is non-null; the bytes are
     * decoded as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // Reading stops on -1, and also on a 0-byte read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
        }
        return text.toString("UTF-8");
    }
}
