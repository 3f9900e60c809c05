/*
 * PurchaseServer: a small stand-in for the game's purchase (billing and
 * licence) server, for testing on a desktop. It is NOT the real service.
 * The game POSTs a form body gid=..&cid=..&cpw=..&uid=.. to
 *   /purc/buy.php    -> item list and user id (new id when uid=0)
 *   /purc/vallic.php -> licence request, always refused ("001")
 *   anything else    -> 404
 * A reply starts with a 3-digit code, 000 = ok. buy.php's ok reply is "000",
 * one separator, a 4-digit item count, each item code, each SMS number and
 * each price followed by ',', then the user id to the end. A licence reply
 * would be "000", one separator and the check value; this one never gives it.
 * Start: java stubs/PurchaseServer.java [port]   (default 8088, 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PurchaseServer {
    // the stand-in's own items, one per country: code, SMS number, price
    static final String[][] ITEMS = {
        { "UK01", "80001", "GBP 3.00" },
        { "DE01", "80002", "EUR 2.99" },
        { "IT01", "80003", "EUR 3.00" },
    };

    // new user ids: 7 digits, never 0, fit the game's 8-character record
    static final AtomicInteger nextUserId = new AtomicInteger(1000001);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PurchaseServer::handle);
        server.start();
        System.out.println("PurchaseServer (stand-in, not the real service) on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int status = 200;
        String reply;
        if (post && path.equals("/purc/buy.php")) {
            reply = buy(parseForm(body));
        } else if (post && path.equals("/purc/vallic.php")) {
            reply = "001"; // licence always refused, no check value
        } else {
            status = 404;
            reply = "not found";
        }
        System.out.println(ex.getRequestMethod() + " " + path + " [" + body + "] -> " + status + " " + reply);
        byte[] out = reply.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // "000" ':' count(4 digits) codes, numbers, prices (each followed by ',') then the user id
    static String buy(Map<String, String> form) {
        int uid;
        try {
            uid = Integer.parseInt(form.getOrDefault("uid", "0").trim());
        } catch (NumberFormatException e) {
            uid = 0;
        }
        if (uid <= 0 || uid > 99999999) {
            uid = nextUserId.getAndIncrement();
        }
        StringBuilder sb = new StringBuilder("000:");
        sb.append(String.format("%04d", ITEMS.length));
        for (int col = 0; col < 3; col++) {
            for (String[] item : ITEMS) {
                sb.append(item[col]).append(',');
            }
        }
        return sb.append(uid).toString();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                         URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
