/*
 * Stand-in for the app's web-app server (the real one can't be had here). It serves the scripts
 * that the app calls (see stubs/README.md) from the data in stubs/data, computing each answer from
 * the request: a new session per login, "rt" until a push token is on record for the device, days
 * left from today, image sizes from the files, the MD5 check of the app's copy of a page. Tokens
 * and participations are kept in memory; every event is printed and kept in log().
 *
 * The app reaches it at https://<host>/<path>, routed to http://<this server>/<host>/<path>.
 */
package com.ixdalio.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAppServer {

    private final File data;
    /** Contest id to its fields: id|title|ends in days|image|SMS number|SMS text|price, and its end date. */
    private final Map<String, String[]> contests = new java.util.LinkedHashMap<>();
    private final Map<String, LocalDate> ends = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public WebAppServer(File data) throws IOException {
        this.data = data;
        LocalDate today = LocalDate.now();
        for (String line : read("contests.txt").split("\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\|");
            contests.put(f[0], f);
            ends.put(f[0], today.plusDays(Long.parseLong(f[2])));
        }
    }

    /** Starts a server on host:port with the data in dataDir. */
    public static WebAppServer start(String hostPort, String dataDir) throws IOException {
        WebAppServer app = new WebAppServer(new File(dataDir));
        int colon = hostPort.lastIndexOf(':');
        HttpServer server = HttpServer.create(new InetSocketAddress(hostPort.substring(0, colon),
                Integer.parseInt(hostPort.substring(colon + 1))), 0);
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "WebAppServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        app.log("listening on " + hostPort + ", data " + dataDir);
        return app;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : System.getProperty("webapp.server", "127.0.0.1:18089"),
                args.length > 1 ? args[1] : System.getProperty("webapp.data", "stubs/data"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // /<host>/<dir>/<script>: answers name URLs after https://<host>/<dir>/
            String path = exchange.getRequestURI().getPath();
            int dir = path.lastIndexOf('/');
            String base = "https:/" + path.substring(0, dir + 1);
            String script = path.substring(dir + 1);
            Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
            p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.contains("/img/")) {
                File image = new File(data, "img/" + script);
                if (!image.isFile()) {
                    send(exchange, 404, "no image " + script);
                } else {
                    log("image " + script + " sent");
                    send(exchange, 200, Files.readAllBytes(image.toPath()));
                }
                return;
            }
            switch (script) {
            case "cmd-login.php": {
                String device = required(p, "deviceid");
                String session = new BigInteger(64, random).toString(16);
                sessions.put(session, device);
                String flag = tokens.containsKey(device) ? "ok" : "rt";
                log("login device=" + device + " session=" + session + " flag=" + flag);
                send(exchange, 200, "PHPSESSID|" + session + "|" + flag);
                break;
            }
            case "cmd-pushtoken.php": {
                String device = required(p, "deviceid");
                String token = p.getOrDefault("token", "");
                if ("1".equals(p.get("hastoken")) && !token.isEmpty()) {
                    tokens.put(device, token);
                }
                log("push token device=" + device + " token=" + token + " hastoken=" + p.get("hastoken"));
                send(exchange, 200, "OK");
                break;
            }
            case "cmd-concours-infos.php":
                log("contest list for device=" + p.get("deviceid") + " " + p.get("w") + "x" + p.get("h"));
                send(exchange, 200, contestList(base));
                break;
            case "cmd-page.php": {
                String page = required(p, "page");
                String answer = page(page, base);
                if (answer == null) {
                    send(exchange, 404, "no page " + page);
                } else if (md5(answer).equals(p.get("md5"))) {
                    log("page " + page + ": the app's copy is current");
                    send(exchange, 200, "SAME");
                } else {
                    log("page " + page + " sent");
                    send(exchange, 200, answer);
                }
                break;
            }
            case "cmd-go-realsmsdone.php": {
                String session = p.get("PHPSESSID");
                String line = "participation contest=" + required(p, "cnc") + " device=" + sessions.get(session)
                        + " session=" + session + " uid=" + p.get("uid") + " seed=" + p.get("seed");
                log(line);
                send(exchange, 200, "OK");
                break;
            }
            default:
                send(exchange, 404, "unknown script " + script);
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, e.getMessage());
        } finally {
            exchange.close();
        }
    }

    /** "OK:", a line id|days left|title|image URL|year|month|image size per contest, then § and the news. */
    private String contestList(String base) throws IOException {
        StringBuilder out = new StringBuilder("OK:\n");
        for (String[] c : contests.values()) {
            LocalDate end = ends.get(c[0]);
            out.append(c[0]).append('|').append(daysLeft(c[0])).append('|').append(c[1]).append('|')
                    .append(base).append("img/").append(c[3]).append('|').append(end.getYear()).append('|')
                    .append(end.getMonthValue()).append('|').append(new File(data, "img/" + c[3]).length())
                    .append('\n');
        }
        return out.append('\u00A7').append(read("news.txt")).toString();
    }

    /**
     * The page's HTML up to "</html>", then §title§ and its image list (the src of each img, joined
     * with '|'; one space when the page has none, as the app's split("§") drops an empty last field);
     * null for an unknown page. "cncpage,<id>,<year>,<month>,-1" is built from that
     * contest's data.
     */
    private String page(String id, String base) throws IOException {
        String[] parts = id.split(",");
        File template = new File(data, "pages/" + parts[0] + ".html");
        if (!template.isFile()) {
            return null;
        }
        String html = read("pages/" + parts[0] + ".html").replace("{base}", base);
        if (parts[0].equals("cncpage")) {
            String[] c = contests.get(parts.length > 1 ? parts[1] : "");
            if (c == null) {
                return null;
            }
            long days = daysLeft(c[0]);
            html = html.replace("{id}", c[0]).replace("{title}", c[1]).replace("{image}", c[3])
                    .replace("{number}", c[4]).replace("{text}", c[5]).replace("{price}", c[6])
                    .replace("{days}", days == 0 ? "Ends today" : days == 1 ? "1 day left" : days + " days left");
        }
        StringBuilder list = new StringBuilder();
        for (String[] c : contests.values()) {
            list.append("<li><a href=\"mogo:down:cncpage,").append(c[0]).append(',').append(ends.get(c[0]).getYear())
                    .append(',').append(ends.get(c[0]).getMonthValue()).append(",-1\">").append(c[1]).append("</a></li>");
        }
        html = html.replace("{contests}", list);
        StringBuilder images = new StringBuilder();
        Matcher m = Pattern.compile("<img src=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            images.append(images.length() == 0 ? "" : "|").append(m.group(1));
        }
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
        return html.trim() + "\u00A7" + (title.find() ? title.group(1) : id) + "\u00A7" + (images.length() == 0 ? " " : images);
    }

    private long daysLeft(String contest) {
        return ChronoUnit.DAYS.between(LocalDate.now(), ends.get(contest));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8).trim();
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> out = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return out;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("missing " + name);
        return value;
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void log(String message) {
        System.out.println("[web-app server] " + message);
        synchronized (log) {
            log.add(message);
        }
    }

    /** What the server did so far, one line each. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }
}
