package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the weather service, a server that is not rebuilt: GET /weather?lat=..&lon=..
 * answers the addresses of the lead, forecast and pre-roll audio for that location, or an error
 * for a location that is no place on Earth. Run: java weatherservice.WeatherServer [port].
 */
public class WeatherServer implements HttpHandler {
    private final HttpServer server;

    public WeatherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weather", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        double lat = Double.NaN;
        double lon = Double.NaN;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            try {
                if (keyValue[0].equals("lat")) {
                    lat = Double.parseDouble(keyValue[1]);
                } else if (keyValue[0].equals("lon")) {
                    lon = Double.parseDouble(keyValue[1]);
                }
            } catch (RuntimeException ex) {
                // left NaN: not a location
            }
        }
        String body;
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            body = "{\"error\":\"No weather for " + lat + "," + lon + "\"}";
        } else {
            String audio = "http://" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort()
                    + "/audio/%s_" + lat + "_" + lon + ".mp3";
            body = "{\"lead\":\"" + String.format(audio, "lead") + "\",\"forecast\":\"" + String.format(audio, "forecast")
                    + "\",\"preroll\":\"" + String.format(audio, "preroll") + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
    }
}
