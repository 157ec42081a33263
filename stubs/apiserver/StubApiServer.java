package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's API server (www.service.example), which can't be had here. It answers
 * the ResourceService calls from a data file read at start: each route there names a path, the
 * query parameters it answers, and a JSON body (where "${base}" becomes this server's address) or
 * a file beside the data file. A call that no route matches gets 404.
 *
 * Start: StubApiServer [port, 0 for a free one] [data file, stubs/api-data.json by default]
 */
public class StubApiServer {

    private final File dataFile;
    private final JsonArray routes;
    private final HttpServer server;

    public StubApiServer(int port, String dataFile) throws IOException {
        this.dataFile = new File(dataFile);
        try (Reader reader = Files.newBufferedReader(this.dataFile.toPath(), StandardCharsets.UTF_8)) {
            routes = new Gson().fromJson(reader, JsonObject.class).getAsJsonArray("routes");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address the app's API setting points at, for example http://127.0.0.1:8080 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        for (JsonElement element : routes) {
            JsonObject route = element.getAsJsonObject();
            if (path.equals(route.get("path").getAsString()) && query.equals(expectedQuery(route))) {
                if (route.has("file")) {
                    send(exchange, 200, "image/png",
                            Files.readAllBytes(new File(dataFile.getParentFile(), route.get("file").getAsString()).toPath()));
                } else {
                    String body = route.get("body").toString().replace("${base}", getBaseUrl());
                    send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
        }
        send(exchange, 404, "application/json", "{\"error\":\"no data\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> expectedQuery(JsonObject route) {
        Map<String, String> expected = new HashMap<>();
        if (route.has("query")) {
            for (Map.Entry<String, JsonElement> entry : route.getAsJsonObject("query").entrySet()) {
                expected.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return expected;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String dataFile = args.length > 1 ? args[1] : "stubs/api-data.json";
        StubApiServer stub = new StubApiServer(port, dataFile);
        System.out.println("API stand-in listening on " + stub.getBaseUrl());
    }
}
