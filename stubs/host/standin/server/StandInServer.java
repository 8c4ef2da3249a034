package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST server, which can't be had here: a small in-memory HTTP server on
 * 127.0.0.1 that answers the API under /api/v3 from its own state ({@link Store}) and serves the
 * stored media under /files/. Each part of the API installs its routes (see {@link SignupRoutes}).
 */
public class StandInServer {

    public static final String API = "/api/v3";

    /** Answers one call. */
    public interface Handler {
        Reply handle(Call call) throws IOException;
    }

    /** A reply: HTTP status and a JSON body (or raw bytes). */
    public static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Reply json(int status, Object body) {
            String text = body instanceof JsonElement ? body.toString() : new Gson().toJson(body);
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public static Reply ok(Object body) {
            return json(200, body);
        }

        public static Reply error(int status, String detail) {
            JsonObject o = new JsonObject();
            o.addProperty("detail", detail);
            return json(status, o);
        }

        public static Reply bytes(byte[] body, String contentType) {
            return new Reply(200, body, contentType);
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;

    private StandInServer(HttpServer http) {
        this.http = http;
    }

    /**
     * Starts on 127.0.0.1 at a free port, with every part of the API installed.
     */
    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StandInServer server = new StandInServer(http);
        server.store.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        SignupRoutes.install(server);
        ThreadRoutes.install(server);
        ContactRoutes.install(server);
        http.createContext("/", server::serve);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The API's URL, as the app's debugServer setting wants it (no trailing slash). */
    public String apiUrl() {
        return store.baseUrl + API;
    }

    /**
     * Adds a route. The pattern matches the path after /api/v3, without the slashes around it,
     * e.g. "user/(\\d+)/confirm"; its groups reach the handler as {@link Call#group}.
     */
    public void route(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern), handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            Store.File file = store.file(path.substring("/files/".length()));
            return file == null ? Reply.error(404, "not found") : Reply.bytes(file.data, file.contentType);
        }
        if (!path.startsWith(API)) {
            return Reply.error(404, "not found");
        }
        String apiPath = path.substring(API.length()).replaceAll("^/+|/+$", "");
        for (Route route : routes) {
            Matcher m = route.path.matcher(apiPath);
            if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
                return route.handler.handle(new Call(this, exchange, m));
            }
        }
        return Reply.error(404, "no route for " + exchange.getRequestMethod() + " " + apiPath);
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    /** One request: its path groups, query, form, JSON or multipart body, and caller. */
    public static final class Call {
        private final StandInServer server;
        private final Matcher match;
        private final Map<String, String> headers = new HashMap<>();
        private final Map<String, String> params = new HashMap<>();
        private final Map<String, byte[]> files = new HashMap<>();
        private final Map<String, String> fileTypes = new HashMap<>();
        private JsonObject json;

        Call(StandInServer server, HttpExchange exchange, Matcher match) throws IOException {
            this.server = server;
            this.match = match;
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            parseUrlEncoded(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = headers.getOrDefault("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("application/json") && body.length > 0) {
                json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            }
        }

        public Store store() {
            return server.store;
        }

        public String group(int i) {
            return match.group(i);
        }

        /** A query, form or multipart text field. */
        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** A field of a JSON body, or null. */
        public String jsonField(String name) {
            return json == null || !json.has(name) || json.get(name).isJsonNull()
                    ? null : json.get(name).getAsString();
        }

        /** An uploaded multipart file by part name, or null. */
        public byte[] file(String partName) {
            return files.get(partName);
        }

        public String fileType(String partName) {
            return fileTypes.get(partName);
        }

        /**
         * The caller, from the Trumpit-* headers or the auth_token/phone_number fields; null when
         * they match no signed-up device.
         */
        public Store.User caller() {
            String phone = firstNonEmpty(header("Trumpit-Phone-Number"), param("phone_number"));
            String token = firstNonEmpty(header("Trumpit-Auth-Token"), param("auth_token"));
            return store().authenticate(phone, token);
        }

        private static String firstNonEmpty(String a, String b) {
            return a != null && !a.isEmpty() ? a : b;
        }

        private void parseUrlEncoded(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length + 2; // past "\r\n"
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders);
                if (name.find()) {
                    if (partHeaders.contains("filename=")) {
                        files.put(name.group(1), content);
                        Matcher type = Pattern.compile("(?i)content-type: *(\\S+)").matcher(partHeaders);
                        fileTypes.put(name.group(1), type.find() ? type.group(1) : "application/octet-stream");
                    } else {
                        params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
