/*
 * Stand-in for the servers the app names (the geocoding service and the map download sites),
 * reached through stubs/hosts. It answers the geocode query from stubs/places.txt and serves the
 * files of one folder, whole or by byte range.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebStandIn {
    private final HttpServer server;
    private final File folder;

    public WebStandIn(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/maps/api/geocode/json")) {
            send(exchange, 200, Geocode(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path);
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long length = file.length(), first = 0, last = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the forms bytes=first-last and bytes=first- are recognised here; a suffix range
        // such as bytes=-500, or a list of ranges, falls through to the whole file with status
        // 200, whereas a web server usually answers those with just the asked bytes.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        // A range whose last byte comes before its first is invalid, and HTTP then ignores it.
        boolean partial = m != null && m.matches()
                && (m.group(2).isEmpty() || Long.parseLong(m.group(2)) >= Long.parseLong(m.group(1)));
        if (partial) {
            first = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty())
                last = Math.min(last, Long.parseLong(m.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        byte[] body = new byte[(int) Math.max(0, last - first + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(first);
            in.readFully(body);
        }
        send(exchange, partial ? 206 : 200, body);
    }

    // Places whose name contains the address, case-insensitively, in the geocoding answer's form.
    private static String Geocode(String query) throws IOException {
        String address = "";
        for (String param : (query == null ? "" : query).split("&"))
            if (param.startsWith("address="))
                address = URLDecoder.decode(param.substring(8), StandardCharsets.UTF_8).toLowerCase();
        StringBuilder results = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/places.txt"), StandardCharsets.UTF_8)) {
            String[] place = line.split("\\|");
            if (place.length != 3 || address.isEmpty() || !place[0].toLowerCase().contains(address))
                continue;
            results.append(results.length() == 0 ? "" : ",")
                    .append("{\"formatted_address\":\"").append(place[0].replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"geometry\":{\"location\":{\"lat\":").append(place[1])
                    .append(",\"lng\":").append(place[2]).append("}}}");
        }
        return "{\"status\":\"" + (results.length() == 0 ? "ZERO_RESULTS" : "OK") + "\",\"results\":[" + results + "]}";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
