/*
 * Stand-in for the map server that BeaconWebService asks over HTTP; the real one can't be had here.
 * It answers GET /pois.json and /maps.json from a plain data file of maps and the beacons placed
 * on them (maps.txt beside it), on this machine only. Start it from the project's root with
 *   java stubs/mapserver/MapServer.java stubs/mapserver/maps.txt 8080
 * and point BeaconLocator.setMapServer at http://127.0.0.1:8080.
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapServer {

    /** id, width, height (pixels), real_width, real_height (metres). */
    private final List<String[]> maps = new ArrayList<>();
    /** map id, uuid, major, minor, x, y (pixels). */
    private final List<String[]> beacons = new ArrayList<>();

    private MapServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("map") && fields.length == 6) {
                maps.add(java.util.Arrays.copyOfRange(fields, 1, 6));
            } else if (fields[0].equals("beacon") && fields.length == 7) {
                beacons.add(java.util.Arrays.copyOfRange(fields, 1, 7));
            }
        }
    }

    /** Serves the data file on 127.0.0.1 at the port, or at a free one for port 0. */
    public static HttpServer start(Path data, int port) throws IOException {
        MapServer maps = new MapServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", maps::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("map server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        String body = path.equals("/pois.json") ? pois(query) : path.equals("/maps.json") ? maps(query) : null;
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The beacons of map_id: their count for only[]=total, else each with its position. */
    private String pois(Map<String, String> query) {
        List<String> points = new ArrayList<>();
        for (String[] b : beacons) {
            if (b[0].equals(query.get("map_id"))) {
                points.add("{\"x\": " + b[4] + ", \"y\": " + b[5] + ", \"beacon\": {\"uuid\": \"" + b[1]
                        + "\", \"major\": " + b[2] + ", \"minor\": " + b[3] + "}}");
            }
        }
        if ("total".equals(query.get("only[]"))) {
            return "{\"total\": " + points.size() + "}";
        }
        return "{\"pois\": [" + String.join(", ", points) + "]}";
    }

    /** Every map holding at least one of the beacons, given as uuid_major_minor. */
    private String maps(Map<String, String> query) {
        List<String> found = new ArrayList<>();
        for (String[] m : maps) {
            boolean holds = false;
            for (String id : query.getOrDefault("beacons", "").split(",")) {
                for (String[] b : beacons) {
                    holds |= b[0].equals(m[0]) && id.equalsIgnoreCase(b[1] + "_" + b[2] + "_" + b[3]);
                }
            }
            if (holds) {
                found.add("{\"id\": " + m[0] + ", \"width\": " + m[1] + ", \"height\": " + m[2] + ", \"real_width\": "
                        + m[3] + ", \"real_height\": " + m[4] + "}");
            }
        }
        return "{\"maps\": [" + String.join(", ", found) + "]}";
    }
}
