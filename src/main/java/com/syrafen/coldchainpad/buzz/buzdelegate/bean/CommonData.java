/*
 * Built by PassiveParser from one received line. rawData holds that line's bytes, and cmd or
 * params is null when the line has none.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;

/** A reply frame: its command and its params, a String, an ArrayList<String> or a HashMap<String, String>. */
public class CommonData extends SerialData {

    private final String cmd;
    /**
     * Typed as Object because its class depends on the JSON form of the reply's params.
     */
    private final Object params;

    public CommonData(byte[] rawData, String cmd, Object params) {
        super(rawData);
        this.cmd = cmd;
        this.params = params;
    }

    public String getCmd() {
        return cmd;
    }

    public Object getParams() {
        return params;
    }
}
