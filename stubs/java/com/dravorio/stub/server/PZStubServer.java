// Stand-in for the SDK vendor's servers (passport, payment, BI): one in-memory HTTP server on loopback.
package com.dravorio.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class PZStubServer {

    /** The port that SDKConfig_Android.json's BI url names (-Dpz.stub.port=N moves it when two runs share a machine). */
    public static final int PORT = Integer.getInteger("pz.stub.port", 18080);

    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static HttpServer server;

    /** Starts the server once and points the SDK's server settings at it. */
    public static synchronized void start() throws IOException {
        System.setProperty("pz.passport.url", BASE + "/api/v2");
        System.setProperty("pz.payment.url", BASE);
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api/v2/", handler(new PassportStub()));
        server.createContext("/payment/", handler(new PaymentStub()));
        server.createContext("/log", handler(new BIStub()));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A handler answers a request's path, query and JSON body with a JSON answer. */
    public interface Route {
        JSONObject answer(String path, String query, String body) throws Exception;
    }

    private static HttpHandler handler(final Route route) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] out;
                int status = 200;
                try {
                    String body = read(exchange.getRequestBody());
                    JSONObject answer = route.answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body);
                    out = answer.toString().getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    status = 500;
                    out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        };
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Builds {code, msg, data}. */
    public static JSONObject result(int code, String msg, Object data) throws Exception {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        json.put("message", msg);
        if (data != null) {
            json.put("data", data);
        }
        return json;
    }
}
