/*
 * Base of the serial delegates. It holds the params map and the three callbacks that subclasses
 * use, plus one sender and one connection for each position 0 to 3. init must come before open,
 * because open looks up each position's port in params. A position without a port keeps null in
 * both arrays. Each connection hands its frames to the subclass's parse along with its position,
 * connection and sender. close closes and clears the connections but leaves the senders in place.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.util.HashMap;

/**
 * Opens one serial connection for each position 0 to 3 whose port params names under
 * "KEY_PORT" + position, and routes each received frame to parse.
 */
public abstract class AbsSerialDexDelegate {

    protected HashMap<String, String> params = new HashMap<>();
    protected ISerialDexUiValueCallback uiValueCallback;
    protected ISerialDexStatusCallback statusCallback;
    protected ISerialDexNetCallback netCallback;
    protected final ISendable[] senders = new ISendable[4];
    protected final SerialConnectionManager[] managers = new SerialConnectionManager[4];

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    protected abstract void parse(SerialData serialData, int pos, SerialConnectionManager manager, ISendable sendable);

    public void init(HashMap<String, String> params) {
        this.params = params;
    }

    public void open() {
        for (int i = 0; i < managers.length; i++) {
            String port = params.get("KEY_PORT" + i);
            if (port == null) {
                continue;
            }
            final int pos = i;
            senders[pos] = provideSender();
            managers[pos] = new SerialConnectionManager(port, provideParser(),
                    data -> parse(data, pos, managers[pos], senders[pos]));
            managers[pos].open();
        }
    }

    public void close() {
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] != null) {
                managers[i].close();
                // Clearing the entry makes a second close do nothing for this position.
                managers[i] = null;
            }
        }
    }

    public void setUiValueCallback(ISerialDexUiValueCallback uiValueCallback) {
        this.uiValueCallback = uiValueCallback;
    }

    public void setStatusCallback(ISerialDexStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setNetCallback(ISerialDexNetCallback netCallback) {
        this.netCallback = netCallback;
    }
}
