/*
 * Keeps the UART map and check-point list it was given, plus a running msgId, and encodes each
 * request when asked. getCmdInstance stores the encoded line in the sender and returns the sender
 * itself. getBytes therefore yields whichever request was built last, so a send must use it before
 * the next one is built. msgId starts at 0, so after resetMsgId, syn followed by uart carry 1 and
 * 2.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the requests of the passive protocol, one JSON object a line:
 * {"cmd": c, "msgId": n, "params": p}. params is the UART map for uart, the check-point list
 * for cfset, and absent otherwise.
 */
public class PassiveSender implements ISendable {

    private final Gson gson = new Gson();
    private HashMap<String, String> uartData;
    private ArrayList<String> checkPoints;
    private int msgId;
    /**
     * Null until the first getCmdInstance.
     */
    private byte[] request;

    public void resetMsgId() {
        msgId = 0;
    }

    public void initUartData(HashMap<String, String> uartData) {
        this.uartData = uartData;
    }

    public void initCheckPointData(ArrayList<String> checkPoints) {
        this.checkPoints = checkPoints;
    }

    public ArrayList<String> getCheckPoints() {
        return checkPoints;
    }

    /** The params of cmd as shown on screen, or null where it has none. */
    public String getCmdInfo(String cmd) {
        // Uses the same params the request carries, so what is shown matches what is sent; cfset
        // with T1 and T2 gives ["T1","T2"].
        JsonElement params = paramsOf(cmd);
        return params == null ? null : params.toString();
    }

    /** Makes the next request for cmd, with the next msgId, the one this sender then writes. */
    public ISendable getCmdInstance(String cmd) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", cmd);
        // Pre-increment, so the first request after a reset carries 1.
        json.addProperty("msgId", ++msgId);
        JsonElement params = paramsOf(cmd);
        if (params != null) {
            json.add("params", params);
        }
        // The trailing newline makes each request exactly one line.
        request = (json + "\n").getBytes(StandardCharsets.UTF_8);
        return this;
    }

    @Override
    public byte[] getBytes() {
        return request;
    }

    private JsonElement paramsOf(String cmd) {
        // A uart or cfset with no data set yet gets no params, like any other command.
        if ("uart".equals(cmd) && uartData != null) {
            return gson.toJsonTree(uartData);
        }
        if ("cfset".equals(cmd) && checkPoints != null) {
            return gson.toJsonTree(checkPoints);
        }
        return null;
    }
}
