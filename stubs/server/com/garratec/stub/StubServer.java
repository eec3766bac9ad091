/*
 * Stand-in for the app's servers (its API, file and SOAP services at 203.0.113.10 / .1 and
 * 10.0.3.2) and for the outside services it calls (translate, voice, chatbot, search page). It
 * listens on 127.0.0.1 as the HTTP proxy that the JVM's proxy settings name: plain requests come
 * by absolute address, https ones through CONNECT and TLS with the build's own certificate. It
 * answers from its data files in stubs/data and never forwards anywhere: an address it does not
 * serve gets an error.
 */
package com.garratec.stub;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.*;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer implements Closeable {
    private static StubServer running;

    public final Path data;
    /** Books of the store, as books.json has them. */
    public final JSONArray books;
    /** "identID/ABCedition" of the books bought; only the data (or a test) says so. */
    public final Set<String> paid = Collections.synchronizedSet(new HashSet<>());
    public final List<Map<String, String>> orders = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> words = new HashMap<>();
    private final ServerSocket socket;
    private final SSLSocketFactory tls;

    /** The one server of this JVM, on the port that http.proxyPort names. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) running = new StubServer(Integer.getInteger("http.proxyPort"), Paths.get(System.getProperty("stub.data", "stubs/data")));
        return running;
    }

    public StubServer(int port, Path data) throws Exception {
        this.data = data;
        books = new JSONObject(read("books.json")).getJSONArray("rows");
        for (String line : read("paid.txt").split("\n")) if (!line.isBlank() && !line.startsWith("#")) paid.add(line.trim());
        for (String line : read("words.txt").split("\n")) {
            String[] f = line.split("\t");
            if (f.length >= 2 && !line.startsWith("#")) words.put(f[0].toLowerCase(), f);
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.jks"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "stub-server");
        accept.setDaemon(true);
        accept.start();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s, null), "stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** host is the CONNECT target once a tunnel is open, null for plain proxy requests. */
    private void serve(Socket s, String host) {
        try (Socket sock = s) {
            sock.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                String line = readLine(in);
                if (line == null || line.isEmpty()) return;
                String[] req = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h; !(h = readLine(in)).isEmpty(); ) {
                    int c = h.indexOf(':');
                    if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                }
                if (req[0].equals("CONNECT")) {
                    // Every CONNECT target is accepted, and TLS then ends here with the build's
                    // own certificate instead of being relayed to that host as a proxy would, so
                    // the client must accept that certificate.
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    SSLSocket ssl = (SSLSocket) tls.createSocket(sock, null, sock.getPort(), false);
                    ssl.setUseClientMode(false);
                    serve(ssl, req[1].split(":")[0]);
                    return;
                }
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                URI uri = URI.create(host == null ? escape(req[1]) : "https://" + host + escape(req[1]));
                requests.add(req[0] + " " + uri);
                Reply r;
                try {
                    r = route(req[0], uri, new String(body, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Any failure, a SOAP call's included, answers 500 with the exception's text
                    // as plain text, not the soap:Fault envelope an ASP.NET web service sends.
                    r = new Reply(500, "text/plain", e.toString());
                }
                out.write(("HTTP/1.1 " + r.status + " X\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(r.body);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Percent-encodes the bytes of an address that a client sent unencoded. */
    private static String escape(String raw) {
        StringBuilder b = new StringBuilder();
        for (char c : raw.toCharArray()) b.append(c > 127 || c == ' ' ? String.format("%%%02X", (int) c) : String.valueOf(c));
        return b.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.length() == 0 ? null : b.toString();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null) return m;
        for (String pair : text.split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(pair.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private Reply route(String method, URI uri, String body) throws Exception {
        String host = uri.getHost(), path = uri.getPath();
        Map<String, String> q = form(uri.getRawQuery());
        boolean app = host.equals("203.0.113.10") || host.equals("203.0.113.1");
        if (app && uri.getPort() == 8089 && path.startsWith("/api/")) return api(method, path.substring(5), q, form(body));
        if ((app || host.equals("10.0.3.2")) && path.toLowerCase().endsWith(".asmx")) return Soap.answer(this, body);
        if (app && path.toLowerCase().startsWith("/webservice/")) return file(path);
        switch (host) {
            // Answers come only from words.txt: a known word or phrase, else the known words
            // joined with no spaces, else an errorCode with no translation.
            case "fanyi.youdao.com": return json(translate(q.getOrDefault("q", "")));
            // Every word gets the same voice.wav bytes, where the dictionary service speaks the
            // word that was asked for.
            case "dict.youdao.com": return new Reply(200, "audio/wav", Files.readAllBytes(data.resolve("voice.wav")));
            // Replies follow fixed patterns on this one line, with no memory of earlier turns,
            // unlike the chatbot service.
            case "www.cleverbot.com": return json(new JSONObject().put("input", q.get("input")).put("output", chatReply(q.getOrDefault("input", ""))));
            // The same page answers every query, whatever it asks.
            case "wap.sogou.com": return new Reply(200, "text/html; charset=utf-8", read("search.html"));
        }
        // Addresses not listed above are never fetched from the network, as a real proxy would
        // fetch them.
        return new Reply(502, "text/plain", "not served here: " + host);
    }

    private static Reply json(Object o) throws Exception {
        return new Reply(200, "application/json; charset=utf-8", o.toString());
    }

    /** Files under the web root, names matched without case as the server's file system does. */
    private Reply file(String path) throws IOException {
        Path dir = data.resolve("webroot");
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            Path found = null;
            try (DirectoryStream<Path> list = Files.newDirectoryStream(dir)) {
                for (Path p : list) if (p.getFileName().toString().equalsIgnoreCase(part)) found = p;
            }
            if (found == null) return new Reply(404, "text/plain", "no file " + path);
            dir = found;
        }
        if (Files.isDirectory(dir)) dir = dir.resolve("index.html");
        if (!Files.exists(dir)) return new Reply(404, "text/plain", "no file " + path);
        String name = dir.getFileName().toString();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(dir));
    }

    /** A store book as the app reads it, with payed for the asking device. */
    JSONObject book(JSONObject b, String identID) throws Exception {
        return new JSONObject(b.toString()).put("payed", paid.contains(identID + "/" + b.getString("ABCedition")));
    }

    private Reply api(String method, String controller, Map<String, String> q, Map<String, String> form) throws Exception {
        String id = q.getOrDefault("identID", "");
        switch (controller) {
            case "":
                return new Reply(200, "text/plain", "OK");
            case "books": {
                JSONArray res = new JSONArray();
                for (int i = 0; i < books.length(); i++) res.put(book(books.getJSONObject(i), id));
                return json(res);
            }
            case "books/Getbook": {
                String bookID = q.getOrDefault("bookID", "");
                JSONArray res = new JSONArray();
                for (int i = 0; i < books.length(); i++) {
                    JSONObject b = books.getJSONObject(i);
                    if (b.getString("ABCedition").equals(bookID) || b.getString("file").replaceAll("\\.[^.]*$", "").equals(bookID)) res.put(book(b, id));
                }
                return json(res);
            }
            case "versionUpdate":
                return json(new JSONObject(readQuiet("versionUpdate.json")).getJSONArray("rows"));
            case "products":
                return json(filter(new JSONObject(readQuiet("products.json")).getJSONArray("rows"), "type1", q.get("type1")));
            case "orders":
            case "product_order":
                if (method.equals("POST")) {
                    orders.add(form);
                    return new Reply(200, "text/plain", String.valueOf(orders.size()));
                }
                JSONArray res = new JSONArray();
                for (Map<String, String> o : orders) {
                    if (!id.equals(o.get("identID"))) continue;
                    JSONObject row = new JSONObject();
                    for (String key : new String[]{"order", "bookID", "bookName", "price", "payType", "payAccount", "date", "identID", "press",
                            "product_id", "product_name", "transactionID", "transactionType", "start_time", "end_time", "gift", "gift_qty", "status", "memo"}) {
                        row.put(key, o.getOrDefault(key, key.equals("price") ? "0" : ""));
                    }
                    if (controller.equals("product_order") && q.containsKey("transactionType") && !q.get("transactionType").equals(row.getString("transactionType"))) continue;
                    res.put(row);
                }
                return json(res);
            case "Feedback":
                if (method.equals("POST")) {
                    feedback.add(form);
                    return new Reply(200, "text/plain", String.valueOf(feedback.size()));
                }
        }
        return new Reply(404, "text/plain", "no controller " + controller);
    }

    private String readQuiet(String name) {
        try {
            return read(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONArray filter(JSONArray rows, String key, String value) throws Exception {
        JSONArray res = new JSONArray();
        for (int i = 0; i < rows.length(); i++) if (value == null || value.equals(rows.getJSONObject(i).optString(key))) res.put(rows.getJSONObject(i));
        return res;
    }

    /** The youdao answer: a known word or phrase, else the known words of the text one by one. */
    JSONObject translate(String text) throws Exception {
        String key = text.trim().toLowerCase().replaceAll("[^a-z\\u4e00-\\u9fa5 ]", "");
        JSONObject res = new JSONObject().put("query", text).put("errorCode", 0);
        String[] hit = words.get(key);
        if (hit == null) {
            for (String[] w : words.values()) if (w[1].equals(key)) hit = new String[]{w[1], w[0]};
        }
        if (hit != null) {
            res.put("translation", new JSONArray().put(hit[1]));
            if (hit.length > 3) res.put("basic", new JSONObject().put("phonetic", hit[2]).put("explains", new JSONArray().put(hit[3])));
            return res;
        }
        StringBuilder out = new StringBuilder();
        for (String w : key.split(" ")) {
            String[] f = words.get(w);
            if (f != null) out.append(f[1]);
        }
        if (out.length() == 0) return res.put("errorCode", 20);
        return res.put("translation", new JSONArray().put(out.toString()));
    }

    /** A reply made from the line: greetings, questions and statements each answered in kind. */
    static String chatReply(String input) {
        String line = input.trim().replaceAll("[.!?]+$", "");
        String lower = line.toLowerCase();
        if (lower.isEmpty()) return "Say something, please.";
        if (lower.matches("(hello|hi|hey|good (morning|afternoon|evening)).*")) return "Hello! How are you today?";
        if (lower.contains("your name")) return "My name is Clever. What is your name?";
        if (lower.startsWith("my name is ")) return "Nice to meet you, " + line.substring(11) + "!";
        if (input.trim().endsWith("?")) return "Good question. What do you think about \"" + line + "\"?";
        if (line.matches(".*[\\u4e00-\\u9fa5].*")) return "你说：" + line + "。请再多说一点。";
        return "You said \"" + line + "\". Tell me more.";
    }
}
