/*
 * Stand-in for the upload server: on 127.0.0.1 it answers POST /dtuResultUp2 with the checks MAC
 * (present) and VERSION (the expected one). Arguments: HTTP port, expected firmware version.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ServerStandIn {

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String version;
    /** The last map posted, or null before the first upload. */
    public volatile Map<String, String> posted;

    public ServerStandIn(int port, String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dtuResultUp2", this::dtuResultUp2);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ServerStandIn(Integer.parseInt(args[0]), args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void dtuResultUp2(HttpExchange exchange) throws IOException {
        posted = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>() {}.getType());
        System.out.println("dtuResultUp2: " + posted);
        String mac = posted.get("MAC");
        boolean macPassed = mac != null && !mac.isEmpty();
        boolean versionPassed = version.equals(posted.get("VERSION"));
        JsonArray checkList = new JsonArray();
        checkList.add(check("MAC", macPassed));
        checkList.add(check("VERSION", versionPassed));
        JsonObject answer = new JsonObject();
        answer.addProperty("result", macPassed && versionPassed);
        answer.add("checkList", checkList);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static JsonObject check(String name, boolean passed) {
        JsonObject check = new JsonObject();
        check.addProperty("name", name);
        check.addProperty("checkResult", passed);
        return check;
    }
}
