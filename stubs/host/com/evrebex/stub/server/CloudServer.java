// Stand-in for the maker's cloud server: a small HTTP server on loopback that keeps what it is sent and answers from it.
package com.evrebex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves sign-in under /portal/api/account/ and cloud data under /portal/api/cloud/data/; other
 * parts add their endpoints with handle. Everything is kept in memory while it runs.
 */
public class CloudServer {

    public static final int PORT = 18089;

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final AtomicInteger mIds = new AtomicInteger();
    private final AccountEndpoint mAccounts = new AccountEndpoint(this);

    private CloudServer(HttpServer server) {
        mServer = server;
        mServer.setExecutor(mExecutor);
    }

    /** Starts a server on 127.0.0.1:port (the app's manifest names port 18089). */
    public static CloudServer start(int port) {
        try {
            CloudServer server = new CloudServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            server.handle(AccountEndpoint.PATH, server.mAccounts);
            server.handle(DataEndpoint.PATH, new DataEndpoint(server, server.mAccounts));
            SdkEndpoints.register(server);
            server.mServer.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Serves the requests whose path starts with pathPrefix. */
    public void handle(String pathPrefix, HttpHandler handler) {
        mServer.createContext(pathPrefix, handler);
    }

    /** The last password reset code made for this email (it is printed too), or null. */
    public String resetCode(String email) {
        return mAccounts.resetCode(email);
    }

    boolean isToken(String token) {
        return mAccounts.isToken(token);
    }

    String newId() {
        return String.valueOf(mIds.incrementAndGet());
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("CloudServer on http://127.0.0.1:" + port);
    }
}
