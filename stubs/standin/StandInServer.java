/*
 * Stand-in for the two servers the app talks to, which cannot be had here: the vehicle registration
 * site (a JSF search page: a GET that starts a session and gives a ViewState, then an ajax form post)
 * and the app's own server (heartbeat, details-cache and install-report addresses). It listens on
 * localhost:18080, the addresses that strings test1..test8 encode, looks numbers up in a data file
 * (stubs/vehicles.txt, or the path given) and keeps every post made to the app server.
 * Start alone: java -cp target/classes standin.StandInServer [data file]
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    public static final int PORT = 18080;
    private static final String[] LABELS = {"Registration No:", "Owner Name:", "Registration Date:", "Chassis No:",
            "Engine No:", "Vehicle Class:", "Fuel:", "Maker / Model:", "Fitness Upto:", "Insurance Upto:"};
    // Which fields of a data line stand in each row of the details table, label and value in turn.
    private static final int[][] ROWS = {{0, 2}, {3, 4}, {1}, {5, 6}, {7}, {8, 9}};

    /** A post that reached the app server: its path, its headers and its form fields. */
    public static class Post {
        public final String path;
        public final Headers headers;
        public final Map<String, String> fields;

        Post(String path, Headers headers, Map<String, String> fields) {
            this.path = path;
            this.headers = headers;
            this.fields = fields;
        }
    }

    public final List<Post> posts = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> vehicles = new HashMap<>();
    // Session cookie -> {ViewState, search button id}, made by each GET of the search page.
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StandInServer(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            String[] fields = line.split("\\|");
            vehicles.put(fields[0], fields);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/rcdl/search.xhtml", this::site);
        server.createContext("/app/", this::app);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void site(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            String session = UUID.randomUUID().toString();
            String[] state = {UUID.randomUUID().toString(), "form_rcdl:j_idt" + (int) (Math.random() * 1000)};
            sessions.put(session, state);
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            reply(exchange, "text/html", "<html><body><form id=\"form_rcdl\" method=\"post\">"
                    + "<input name=\"form_rcdl:tf_reg_no1\"/><input name=\"form_rcdl:tf_reg_no2\"/>"
                    + "<button id=\"" + state[1] + "\" name=\"" + state[1] + "\">Search</button>"
                    + "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"j_id1:javax.faces.ViewState:0\" value=\""
                    + state[0] + "\"/></form></body></html>");
            return;
        }
        Map<String, String> form = form(exchange);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String[] state = cookie == null ? null : sessions.get(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
        String html;
        if (state == null || !state[0].equals(form.get("javax.faces.ViewState")) || !form.containsKey(state[1])) {
            html = "<span>Your session has expired. Please search again.</span>";
        } else {
            String[] v = vehicles.get(form.get("form_rcdl:tf_reg_no1") + form.get("form_rcdl:tf_reg_no2"));
            if (v == null) {
                html = "<span>Registration No. does not exist!!! Please check the number.</span>";
            } else {
                StringBuilder table = new StringBuilder("<table>");
                for (int[] row : ROWS) {
                    table.append("<tr>");
                    for (int field : row) {
                        table.append("<td>").append(LABELS[field]).append("</td><td>").append(v[field]).append("</td>");
                    }
                    table.append("</tr>");
                }
                html = "<div class=\"font-bold top-space bottom-space text-capitalize\">Registering Authority: "
                        + v[10] + "</div>" + table + "</table>";
            }
        }
        reply(exchange, "text/xml", "<?xml version='1.0' encoding='UTF-8'?><partial-response><changes>"
                + "<update id=\"form_rcdl:rcdl_pnl\"><![CDATA[" + html + "]]></update></changes></partial-response>");
    }

    private void app(HttpExchange exchange) throws IOException {
        Post post = new Post(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), form(exchange));
        posts.add(post);
        System.out.println("app server: " + post.path + " " + post.fields);
        reply(exchange, "text/plain", "OK");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(args.length > 0 ? args[0] : "stubs/vehicles.txt");
        System.out.println("Site and app server stand-in on http://localhost:" + PORT);
    }
}
