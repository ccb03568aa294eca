/*
 * Stand-in for the game's order and config server (a game's server is not rebuilt here): a plain
 * HTTP server on localhost, orders kept in memory. Runs on its own with
 * `java stubs/server/com/pelrara/bpi/server/GameServer.java [PORT] [REDEEM]` (defaults 18765, open),
 * and tests start it in-process with start(port, redeem); port 0 takes a free port.
 *   /sdcfg                  -> {"redeem": REDEEM}
 *   /goopy?action=create    -> a new open order: {"code":200,"data":{"order_id":...}}
 *   /goopy?action=verify    -> the product of a known open order; 40009 for a cancelled order; 40004 otherwise
 *   /goopy?action=verify_list (JSON array body) -> the posted entries whose orders are known
 *   /goopy?action=cancel    -> marks the order cancelled
 */
package com.pelrara.bpi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    private static final Pattern ENTRY = Pattern.compile("\\{[^{}]*}");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");
    /** Order id -> fields of the create call, plus "state" (open, verified or cancelled). */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    public volatile String redeem;
    private final AtomicInteger nextOrder = new AtomicInteger(1);
    private final HttpServer server;

    private GameServer(int port, String redeem) throws IOException {
        this.redeem = redeem;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sdcfg", exchange -> send(exchange, "{\"redeem\":\"" + this.redeem + "\"}"));
        server.createContext("/goopy", this::goopy);
        server.start();
    }

    public static GameServer start(int port, String redeem) throws IOException {
        return new GameServer(port, redeem);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void goopy(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = query.getOrDefault("action", "");
        Map<String, String> order = orders.get(query.getOrDefault("order_id", ""));
        String answer;
        switch (action) {
            case "create":
                String orderId = "order-" + nextOrder.getAndIncrement();
                query.put("state", "open");
                orders.put(orderId, query);
                answer = "{\"code\":200,\"data\":{\"order_id\":\"" + orderId + "\"}}";
                break;
            case "verify":
                if (order == null) {
                    answer = "{\"code\":40004,\"message\":\"order not found\"}";
                } else if ("cancelled".equals(order.get("state"))) {
                    answer = "{\"code\":40009,\"message\":\"order cancelled\"}";
                } else {
                    order.put("state", "verified");
                    order.put("token", query.getOrDefault("token", ""));
                    answer = "{\"code\":200,\"data\":{\"order_id\":\"" + query.get("order_id")
                            + "\",\"product_id\":\"" + order.get("product_id") + "\"}}";
                }
                break;
            case "verify_list":
                answer = "{\"code\":200,\"data\":[" + knownEntries(body) + "]}";
                break;
            case "cancel":
                if (order != null) {
                    order.put("state", "cancelled");
                }
                answer = order == null ? "{\"code\":40004,\"message\":\"order not found\"}" : "{\"code\":200}";
                break;
            default:
                answer = "{\"code\":40000,\"message\":\"unknown action\"}";
        }
        System.out.println("GameServer: " + action + " " + query + " -> " + answer);
        send(exchange, answer);
    }

    /** The posted entries (flat JSON objects) whose orders are known, with order_type and token. */
    private String knownEntries(String body) {
        StringBuilder out = new StringBuilder();
        Matcher entry = ENTRY.matcher(body);
        while (entry.find()) {
            Map<String, String> fields = new HashMap<>();
            Matcher field = FIELD.matcher(entry.group());
            while (field.find()) {
                fields.put(field.group(1), field.group(2));
            }
            Map<String, String> order = orders.get(fields.getOrDefault("order_id", ""));
            if (order == null || "cancelled".equals(order.get("state"))) {
                continue;
            }
            out.append(out.length() == 0 ? "" : ",").append("{\"order_id\":\"").append(fields.get("order_id"))
                    .append("\",\"product_id\":\"").append(order.get("product_id"))
                    .append("\",\"order_type\":\"").append(fields.get("order_type"))
                    .append("\",\"token\":\"").append(fields.get("token")).append("\"}");
        }
        return out.toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new ConcurrentHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765, args.length > 1 ? args[1] : "open");
        System.out.println("GameServer listening on http://localhost:" + server.port() + " (redeem " + server.redeem + ")");
    }
}
