// Stand-in server's sign-in: keeps registered accounts, checks passwords, gives tokens, makes and checks reset codes.
package com.evrebex.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * POST /portal/api/account/{register,login,password/code,password/reset}.json with a JSON body
 * {account, password, authCode, appKey, appSecret}. The reply is {status, message} (plus accountId
 * and accessToken for a login): status 200, or 20033 account exists, 20003 no such account, 20011
 * wrong password, 20010 wrong reset code.
 */
class AccountEndpoint implements HttpHandler {

    static final String PATH = "/portal/api/account/";

    private final CloudServer mServer;
    /** email to {account id, password} */
    private final Map<String, String[]> mAccounts = new HashMap<>();
    /** access token to account id */
    private final Map<String, String> mTokens = new HashMap<>();
    /** email to reset code */
    private final Map<String, String> mCodes = new HashMap<>();
    private final Random mRandom = new Random();

    AccountEndpoint(CloudServer server) {
        mServer = server;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(CloudServer.body(exchange)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(PATH.length()).replaceFirst("\\.json$", "");
        String email = string(request, "account");
        String password = string(request, "password");
        String[] account = mAccounts.get(email);
        JsonObject answer = new JsonObject();
        int status = 200;
        if (action.equals("register")) {
            if (account != null) {
                status = 20033;
            } else {
                mAccounts.put(email, new String[]{mServer.newId(), password});
            }
        } else if (!action.equals("login") && !action.startsWith("password/")) {
            status = 404;
        } else if (account == null) {
            status = 20003;
        } else if (action.equals("login")) {
            if (!account[1].equals(password)) {
                status = 20011;
            } else {
                String token = UUID.randomUUID().toString();
                mTokens.put(token, account[0]);
                answer.addProperty("accountId", account[0]);
                answer.addProperty("accessToken", token);
            }
        } else if (action.equals("password/code")) {
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mCodes.put(email, code);
            // The reset code reaches the tester only through standard output and
            // CloudServer.resetCode; nothing is sent to the email address.
            System.out.println("CloudServer: password reset code for " + email + ": " + code);
        } else if (action.equals("password/reset")) {
            String code = string(request, "authCode");
            if (code == null || !code.equals(mCodes.get(email))) {
                status = 20010;
            } else {
                account[1] = password;
                mCodes.remove(email);
            }
        } else {
            status = 404;
        }
        answer.addProperty("status", status);
        answer.addProperty("message", message(status));
        CloudServer.reply(exchange, status == 200 ? 200 : status == 404 ? 404 : 400, answer.toString());
    }

    synchronized boolean isToken(String token) {
        return token != null && mTokens.containsKey(token);
    }

    synchronized String resetCode(String email) {
        return mCodes.get(email);
    }

    private static String string(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String message(int status) {
        switch (status) {
            case 200: return "ok";
            case 20033: return "account exists";
            case 20003: return "no such account";
            case 20011: return "wrong password";
            case 20010: return "wrong reset code";
            default: return "no such action";
        }
    }
}
