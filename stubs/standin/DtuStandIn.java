/*
 * Stand-in for the cold-chain DTU, a device: on 127.0.0.1 it answers each request line from what
 * it received. Arguments: TCP port, IMEI, firmware version.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DtuStandIn implements Runnable {

    private final ServerSocket server;
    private final String imei;
    private final String version;
    /** The check points that cfset is answered with; null answers with those received. */
    public volatile JsonArray fitted;

    public DtuStandIn(int port, String imei, String version) throws IOException {
        this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.imei = imei;
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        new DtuStandIn(Integer.parseInt(args[0]), args[1], args[2]).run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves one serial line at a time, as a device on a cable does. */
    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket line = server.accept()) {
                serve(line);
            } catch (IOException e) {
                System.err.println("line closed: " + e);
            }
        }
    }

    private void serve(Socket line) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(line.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = line.getOutputStream();
        JsonArray checkPoints = new JsonArray();
        for (String request = in.readLine(); request != null; request = in.readLine()) {
            JsonObject message = JsonParser.parseString(request).getAsJsonObject();
            String cmd = message.get("cmd").getAsString();
            if ("syn".equals(cmd)) {
                message.addProperty("cmd", "ack");
            } else if ("cfset".equals(cmd)) {
                checkPoints = message.getAsJsonArray("params");
                message.add("params", fitted == null ? checkPoints : fitted);
            } else if ("monitor".equals(cmd)) {
                JsonObject readings = new JsonObject();
                for (JsonElement checkPoint : checkPoints) {
                    readings.addProperty(checkPoint.getAsString(), "4.0");
                }
                message.add("params", readings);
            } else if ("info".equals(cmd)) {
                JsonObject info = new JsonObject();
                info.addProperty("Gsm_Imei", imei);
                info.addProperty("Mcu_Ver", version);
                info.addProperty("Socket", "connected");
                message.add("params", info);
            }
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
