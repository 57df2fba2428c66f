package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WD NAS's own local service (http://localhost/, port 80 unless given another)
 * and the WD cloud services that it forwards to by the request's host header, which are not here.
 * It serves what the NAS SDK asks: an app's UI port, the user lookup and the push notification.
 */
public final class WdNasLocalService implements Closeable {
    private final HttpServer server;
    private final List<JsonObject> notifications = new CopyOnWriteArrayList<>();

    /**
     * @param appPorts   UI port of each installed app, by package name
     * @param userEmails e-mail of each known user, by MyCloud user id
     */
    public WdNasLocalService(int port, Map<String, String> appPorts, Map<String, String> userEmails) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/sdk/v1/apps/", exchange -> {
            String appPort = appPorts.get(exchange.getRequestURI().getPath().substring("/sdk/v1/apps/".length()));
            JsonObject answer = new JsonObject();
            answer.addProperty("port", appPort);
            reply(exchange, appPort == null ? 404 : 200, answer);
        });
        server.createContext("/authservice/v1/auth0/user", exchange -> {
            String email = userEmails.get(queryValue(exchange, "userId"));
            JsonObject detail = new JsonObject();
            detail.addProperty("email", email);
            JsonArray data = new JsonArray();
            data.add(detail);
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            reply(exchange, email == null ? 404 : 200, answer);
        });
        server.createContext("/client/v1/client/notification", exchange -> {
            JsonObject request = new JsonParser().parse(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            notifications.add(request);
            JsonObject answer = new JsonObject();
            answer.addProperty("data", request.get("eventType").getAsString() + " sent to " + request.get("emailIds"));
            reply(exchange, 200, answer);
        });
        server.start();
    }

    /** Each notification request received, as sent. */
    public List<JsonObject> notifications() {
        return notifications;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String queryValue(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals(name)) {
                return URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
