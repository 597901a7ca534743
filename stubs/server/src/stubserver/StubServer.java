// The backend replacement: a small working stand-in for the app's REST API (the real one can't be
// had). It keeps its data in memory, seeded from the JSON files in stubs/server/seed/, and each
// endpoint computes its answer from that data and the request. Run it with
//   mvn -B test-compile exec:java@server [-Dport=8080]
// (sockets on the next port). Tests start it in-process on free ports (start(0)).
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
    public static final String API_PATH = "/api/Api/";
    /** Pictures and files that the data names as "files/<name>", served from the uploads, else stubs/server/files. */
    public static final String FILES_PATH = "/files/";
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** An endpoint: computes the reply to one request from the data. */
    public interface Endpoint {
        Reply handle(Request request);
    }

    private static StubServer running;
    /** Requests being answered now: tests wait for none before the next test resets the data. */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    private final File seedDir;
    private final List<String[]> routes = new ArrayList<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private HttpServer http;
    /** The data: one JSON array per collection, e.g. "users", "schools". */
    JsonObject db;
    /** Login sessions: the token header's value to the user's id. */
    final Map<String, Integer> sessions = new HashMap<>();
    /** Uploaded files: file name to bytes, kept until the data is reset. */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    /** The socket.io server (chat rooms and positions), on a port of its own. */
    SocketIOServer sockets;

    StubServer(File seedDir) {
        this.seedDir = seedDir;
        reset();
    }

    /** Starts the one server of this JVM (port 0: a free one) and returns its API address. */
    public static synchronized String start(int port) throws IOException {
        if (running == null) {
            StubServer server = new StubServer(new File(System.getProperty("seedDir", "stubs/server/seed")));
            server.listen(port);
            running = server;
        }
        return running.baseUrl();
    }

    /** The socket.io address of the running server. */
    public static synchronized String socketUrl() {
        return "http://127.0.0.1:" + running.sockets.getConfiguration().getPort();
    }

    /** Puts the data back to the seed and ends every session; payments are declined again. */
    public static void resetData() {
        synchronized (running) {
            running.reset();
            CoreApi.paymentsAccepted = false;
        }
    }

    /** Whether the payment stand-in accepts payments (it declines them unless a test says so). */
    public static void setPaymentsAccepted(boolean accepted) {
        synchronized (running) {
            CoreApi.paymentsAccepted = accepted;
        }
    }

    /** One collection of the data, as JSON text, for tests to check what the server now holds. */
    public static String dump(String collection) {
        synchronized (running) {
            return GSON.toJson(running.table(collection));
        }
    }

    public static void main(String[] args) throws IOException {
        String url = start(Integer.getInteger("port", 8080));
        System.out.println("Stand-in server: " + url + " sockets: " + socketUrl());
    }

    String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API_PATH;
    }

    synchronized void reset() {
        db = new JsonObject();
        sessions.clear();
        uploads.clear();
        File[] files = seedDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IllegalStateException("No seed data in " + seedDir.getAbsolutePath());
        }
        Arrays.sort(files);
        for (File file : files) {
            try {
                JsonObject seed = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
                for (Map.Entry<String, JsonElement> collection : seed.entrySet()) {
                    table(collection.getKey()).addAll(collection.getValue().getAsJsonArray());
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    /** A collection of the data, made empty on first use. */
    JsonArray table(String name) {
        if (!db.has(name)) {
            db.add(name, new JsonArray());
        }
        return db.getAsJsonArray(name);
    }

    /** The records of a collection whose field has the given value. */
    List<JsonObject> where(String collection, String field, Object value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : table(collection)) {
            JsonObject record = element.getAsJsonObject();
            if (record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsString().equals(String.valueOf(value))) {
                found.add(record);
            }
        }
        return found;
    }

    JsonObject first(String collection, String field, Object value) {
        List<JsonObject> found = where(collection, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Registers an endpoint under its path in Api.kt, e.g. "notifications/idschool/{idschool}/device/{device}". */
    void on(String method, String path, Endpoint endpoint) {
        routes.add(new String[]{method, path});
        endpoints.put(method + " " + path, endpoint);
    }

    private void listen(int port) throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        // Long polling only: an event that the client emits while it upgrades to a websocket can
        // be lost between the two transports.
        config.setTransports(Transport.POLLING);
        try (ServerSocket free = new ServerSocket(port == 0 ? 0 : port + 1)) {
            config.setPort(free.getLocalPort());
        }
        sockets = new SocketIOServer(config);
        SocketApi.register(this);
        SharedApi.register(this);
        CoreApi.register(this);
        MapApi.register(this);
        BookingApi.register(this);
        SchoolRunApi.register(this);
        AttendanceApi.register(this);
        NotesApi.register(this);
        sockets.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext(API_PATH, this::serve);
        http.createContext(FILES_PATH, this::serveFile);
        http.start();
    }

    public static int requestsInFlight() {
        return IN_FLIGHT.get();
    }

    private void serve(HttpExchange exchange) throws IOException {
        IN_FLIGHT.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            IN_FLIGHT.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(API_PATH.length());
            Request request = Request.read(this, exchange);
            reply = Reply.status(404, "No endpoint " + path);
            for (String[] route : routes) {
                Map<String, String> pathParams = match(route[1], path);
                if (route[0].equals(exchange.getRequestMethod()) && pathParams != null) {
                    request.fields.putAll(pathParams);
                    synchronized (this) {
                        reply = endpoints.get(route[0] + " " + route[1]).handle(request);
                    }
                    break;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        String origin = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        byte[] body = reply.body.replace("\"files/", "\"" + origin + "files/").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(seedDir.getParentFile(), "files/" + name);
        byte[] body = uploads.containsKey(name) ? uploads.get(name) : file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(uploads.containsKey(name) || file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The path parameters if the path fits the template, else null. */
    private static Map<String, String> match(String template, String path) {
        String[] expected = template.split("/");
        String[] actual = path.split("/");
        if (expected.length != actual.length) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < expected.length; i++) {
            if (expected[i].startsWith("{") && expected[i].endsWith("}")) {
                params.put(expected[i].substring(1, expected[i].length() - 1), actual[i]);
            } else if (!expected[i].equals(actual[i])) {
                return null;
            }
        }
        return params;
    }
}
