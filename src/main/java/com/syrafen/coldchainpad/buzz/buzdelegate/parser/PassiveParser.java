/*
 * Decodes one received line as UTF-8 JSON into a CommonData that keeps the line's bytes, its cmd
 * and its params. The frame must be a JSON object; any other text makes JsonParser or
 * getAsJsonObject throw to the caller of parse.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns one reply line of the passive protocol into CommonData: its cmd, and its params as a
 * String (JSON primitive), an ArrayList<String> (array) or a HashMap<String, String> (object).
 */
public class PassiveParser implements IParser {

    private final Gson gson = new Gson();

    @Override
    public SerialData parse(byte[] frame) {
        JsonObject json = JsonParser.parseString(new String(frame, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement cmd = json.get("cmd");
        JsonElement params = json.get("params");
        Object value = null;
        // A number params becomes its text, so 5 gives "5". A JSON null params matches none of the
        // three kinds and gives null, as a missing one does.
        if (params != null && params.isJsonPrimitive()) {
            value = params.getAsString();
        } else if (params != null && params.isJsonArray()) {
            value = gson.fromJson(params, new TypeToken<ArrayList<String>>() {}.getType());
        } else if (params != null && params.isJsonObject()) {
            // Values are read as strings, so {"T1":4.0} gives "4.0". A nested object or array as a
            // value makes Gson throw.
            value = gson.fromJson(params, new TypeToken<HashMap<String, String>>() {}.getType());
        }
        // cmd is null when the line has none.
        return new CommonData(frame, cmd == null ? null : cmd.getAsString(), value);
    }
}
