package com.evrebex.android.Authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;

import com.evrebex.android.Await;
import com.evrebex.portal.data.DefaultConfig;
import com.evrebex.stub.server.CloudServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationHelperTest {

    private static final String ANN = "ann@example.com";

    private CloudServer mServer;
    private AuthenticationHelper mHelper;
    /**
     * Filled only by add() and drained oldest first by answer(), so answers are matched to calls
     * by their order.
     */
    private final List<String> mAnswers = new ArrayList<>();

    @Before
    public void setUp() {
        // Started directly on the fixed port with no retry, so a port still held by another run
        // makes setUp fail.
        mServer = CloudServer.start(CloudServer.PORT);
        mHelper = AuthenticationHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // noAnswerInTimeIs600 stops the server itself and nulls the field, so the server is not
        // stopped twice.
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void registerAndLogin() {
        mHelper.register(ANN, "secret1", "key", "secret", listener());
        assertEquals("succeed 200", answer());
        mHelper.register(ANN, "other12", "key", "secret", listener());
        // Registering the same address a second time is refused with 20033, even with a different
        // password.
        assertEquals("failure 20033", answer());

        mHelper.login(ANN, "wrong12", "key", "secret", loginListener());
        assertEquals("failure 20011", answer());
        mHelper.login("bob@example.com", "secret1", "key", "secret", loginListener());
        assertEquals("failure 20003", answer());
        // Neither failed login leaves a token behind.
        assertNull(mHelper.getAccessToken());

        mHelper.login(ANN, "secret1", "key", "secret", loginListener());
        // A successful login reports the account id, here "1", rather than a status.
        assertEquals("succeed 1", answer());
        // kept where a restarted app finds it
        assertNotNull(mHelper.getAccessToken());
        assertEquals(mHelper.getAccessToken(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("authentication", Context.MODE_PRIVATE).getString("accessToken", null));
    }

    @Test
    public void resetPasswordTakesOnlyTheCodeTheServerMade() {
        mHelper.register(ANN, "secret1", "key", "secret", listener());
        answer();
        mHelper.getRestPasswordAuthCode("bob@example.com", "key", "secret", listener());
        assertEquals("failure 20003", answer());
        mHelper.getRestPasswordAuthCode(ANN, "key", "secret", listener());
        assertEquals("succeed 200", answer());

        mHelper.resetPassword(ANN, "newpass1", "key", "secret", "x", listener());
        assertEquals("failure 20010", answer());
        // resetCode reads the code the server made for Ann; the made-up "x" before it was refused
        // with 20010.
        mHelper.resetPassword(ANN, "newpass1", "key", "secret", mServer.resetCode(ANN), listener());
        assertEquals("succeed 200", answer());

        // The old password stops working once the reset has succeeded.
        mHelper.login(ANN, "secret1", "key", "secret", loginListener());
        assertEquals("failure 20011", answer());
        mHelper.login(ANN, "newpass1", "key", "secret", loginListener());
        assertEquals("succeed 1", answer());
    }

    @Test
    public void noAnswerInTimeIs600() throws Exception {
        mServer.stop();
        mServer = null;
        // 300 ms instead of the usual 15 s keeps the wait short; the finally block puts 15 s back
        // because this setting outlives the test.
        DefaultConfig.setReadTimeout(300);
        // The port is bound on loopback but nothing accepts or answers, so the operating system
        // completes the connection into the backlog and the helper's read times out, which it
        // reports as status 600.
        try (ServerSocket silent = new ServerSocket(CloudServer.PORT, 1, InetAddress.getLoopbackAddress())) {
            mHelper.login(ANN, "secret1", "key", "secret", loginListener());
            assertEquals("failure 600", answer());
        } finally {
            DefaultConfig.setReadTimeout(15 * 1000);
        }
    }

    private String answer() {
        Await.until(() -> !mAnswers.isEmpty());
        return mAnswers.remove(0);
    }

    private void add(String answer) {
        // Callbacks must run on the main thread; one that does not is stored as a marker string,
        // so the test's equality check fails.
        mAnswers.add(Looper.myLooper() == Looper.getMainLooper() ? answer : "off the main thread");
    }

    private AuthenticationListener listener() {
        return new AuthenticationListener() {
            @Override
            public void succeed(int status) {
                add("succeed " + status);
            }

            @Override
            public void failure(int status, String reason) {
                add("failure " + status);
            }
        };
    }

    private LoginAuthenticationListener loginListener() {
        return new LoginAuthenticationListener() {
            @Override
            public void succeed(String accountId) {
                add("succeed " + accountId);
            }

            @Override
            public void failure(int code, String message) {
                add("failure " + code);
            }
        };
    }
}
