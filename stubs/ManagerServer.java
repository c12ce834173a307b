/*
 * Stand-in for the firm's own server, which can't be had: a small HTTP server on 127.0.0.1:80 that
 * keeps firms, orders and bonus journals in memory, loaded from stubs/seed.txt, and answers the
 * app's scripts. The app's hosts reach it through stubs/hosts (-Djdk.net.hosts.file).
 * Start it with: java stubs/ManagerServer.java [seed file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ManagerServer {
    private static final int PAGE = 10;
    private static final String[] FIRM = {"real_id", "parent_id", "firm_name", "email", "password"};
    private static final String[] ORDER = {"_id", "real_id", "status", "user_name", "user_phone", "user_bonus",
            "user_bonus_spend", "ring", "data", "versionCode", "order_html_message"};
    private static final String[] BONUS = {"parent_id", "user_phone", "order_id", "data", "DebitCredit",
            "BBbefore", "BBafter"};
    private static ManagerServer running;

    private final List<Map<String, String>> firms = new ArrayList<>();
    private final List<Map<String, String>> orders = new ArrayList<>();
    private final List<Map<String, String>> bonuses = new ArrayList<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        start(Path.of(args.length > 0 ? args[0] : "stubs/seed.txt"));
        System.out.println("ManagerServer listening on 127.0.0.1:80");
    }

    /**
     * Starts the server once in this JVM; a later call loads the seed anew into the running one.
     */
    public static synchronized ManagerServer start(Path seed) throws IOException {
        if (running == null) {
            running = new ManagerServer();
            running.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            running.http.createContext("/", running::handle);
            running.http.start();
        }
        running.load(seed);
        return running;
    }

    private synchronized void load(Path seed) throws IOException {
        firms.clear();
        orders.clear();
        bonuses.clear();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "firm": firms.add(record(FIRM, f)); break;
                case "order": addOrder(record(ORDER, f)); break;
                case "bonus": bonuses.add(record(BONUS, f)); break;
                default: // comments and blank lines
            }
        }
    }

    private static Map<String, String> record(String[] keys, String[] fields) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) m.put(keys[i], fields[i + 1]);
        return m;
    }

    /**
     * Adds an order of the firm real_id as a customer's app would; without an _id it takes the
     * next number. Returns the order's id, or null for an unknown firm.
     */
    public synchronized String addOrder(Map<String, String> params) {
        Map<String, String> firm = find(firms, "real_id", params.get("real_id"));
        if (firm == null) return null;
        Map<String, String> order = new LinkedHashMap<>();
        for (String key : ORDER) order.put(key, params.getOrDefault(key, ""));
        if (order.get("_id").isEmpty()) order.put("_id", String.valueOf(newestId(null) + 1));
        if (order.get("status").isEmpty()) order.put("status", "0");
        order.put("parent_id", firm.get("parent_id"));
        order.put("firm_name", firm.get("firm_name"));
        order.put("comment", "");
        order.put("view", "");
        order.put("cancellReason", "");
        orders.add(order);
        return order.get("_id");
    }

    /**
     * A copy of the order with that id, or null.
     */
    public synchronized Map<String, String> order(String id) {
        Map<String, String> order = find(orders, "_id", id);
        return order == null ? null : new HashMap<>(order);
    }

    private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
        for (Map<String, String> m : list) if (m.get(key).equals(value)) return m;
        return null;
    }

    private int newestId(String realId) {
        int newest = 0;
        for (Map<String, String> order : orders)
            if (realId == null || order.get("real_id").equals(realId))
                newest = Math.max(newest, Integer.parseInt(order.get("_id")));
        return newest;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String path = exchange.getRequestURI().getPath();
        String answer;
        synchronized (this) {
            answer = answer(path, params);
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /**
     * The body of the reply to a script, or null for a 404.
     */
    private String answer(String path, Map<String, String> p) {
        if (path.equals("/")) return "ok";
        if (path.startsWith("/order_push/") && path.endsWith("/order_push.html")) {
            return String.valueOf(newestId(path.split("/")[2]));
        }
        Map<String, String> order = find(orders, "_id", String.valueOf(p.get("_id")));
        switch (path) {
            case "/login.php":
                for (Map<String, String> firm : firms)
                    if (firm.get("email").equals(p.get("email")) && firm.get("password").equals(p.get("password")))
                        return firm.get("real_id");
                return "0";
            case "/orders.php":
                StringBuilder xml = new StringBuilder("<orders>");
                for (int i = orders.size() - 1; i >= 0; i--)
                    if (orders.get(i).get("real_id").equals(p.get("real_id"))) xml.append(element(orders.get(i)));
                return xml.append("</orders>").toString();
            case "/status.php":
                if (order == null || p.get("status") == null) return "0";
                order.put("status", p.get("status"));
                if (p.containsKey("comment")) order.put("cancellReason", p.get("comment"));
                return "1";
            case "/comment.php":
                if (order == null) return "0";
                order.put("comment", p.getOrDefault("comment", ""));
                return "1";
            case "/view.php":
                if (order == null) return "0";
                String view = order.get("view");
                order.put("view", view.isEmpty() ? p.get("user") : view + ", " + p.get("user"));
                return "1";
            case "/add_order.php":
                String id = addOrder(p);
                return id == null ? "0" : id;
            case "/get_history_bonus.php":
                return history(p);
            default:
                return null;
        }
    }

    /**
     * The customer's journal at the firm parent_id, newest first, a page of PAGE entries; the
     * bonus element gives the balance after the newest entry. An unknown firm gives a 404.
     */
    private String history(Map<String, String> p) {
        if (find(firms, "parent_id", String.valueOf(p.get("parent_id"))) == null) return null;
        List<Map<String, String>> journal = new ArrayList<>();
        for (Map<String, String> entry : bonuses)
            if (entry.get("parent_id").equals(p.get("parent_id")) && entry.get("user_phone").equals(p.get("user_phone")))
                journal.add(0, entry);
        String balance = journal.isEmpty() ? "0" : journal.get(0).get("BBafter");
        StringBuilder xml = new StringBuilder("<history><bonus bonus=\"" + balance + "\"/>");
        int from = (Integer.parseInt(p.getOrDefault("limitFromGet", "1")) - 1) * PAGE;
        for (int i = from; i < Math.min(from + PAGE, journal.size()); i++) {
            Map<String, String> entry = new LinkedHashMap<>(journal.get(i));
            entry.put("firm_name", find(firms, "parent_id", entry.get("parent_id")).get("firm_name"));
            xml.append(element(entry));
        }
        return xml.append("</history>").toString();
    }

    private static String element(Map<String, String> record) {
        StringBuilder xml = new StringBuilder("<data");
        for (Map.Entry<String, String> e : record.entrySet()) {
            xml.append(' ').append(e.getKey()).append("=\"").append(e.getValue().replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")).append('"');
        }
        return xml.append("/>").toString();
    }
}
