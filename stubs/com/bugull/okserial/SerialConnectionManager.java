/*
 * Stand-in for the serial library, which no registry serves. This machine has no UART, so the
 * serial line is carried over a TCP connection to the host:port given as the port name; frames
 * end with a newline. A port that cannot be opened behaves like an unplugged cable: the log says
 * so and sends go nowhere.
 */
package com.bugull.okserial;

import android.util.Log;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** One serial port: hands each received frame through its IParser to the receiver. */
public class SerialConnectionManager {

    private static final String TAG = "SerialConnection";
    private final String port;
    private final IParser parser;
    private final Consumer<SerialData> receiver;
    private final Socket socket = new Socket();

    public SerialConnectionManager(String port, IParser parser, Consumer<SerialData> receiver) {
        this.port = port;
        this.parser = parser;
        this.receiver = receiver;
    }

    /** Opens the port and reads from it on a thread of its own. */
    public void open() {
        Thread reader = new Thread(this::read, "serial " + port);
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        int colon = port.lastIndexOf(':');
        try {
            socket.connect(new InetSocketAddress(port.substring(0, colon), Integer.parseInt(port.substring(colon + 1))));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                receiver.accept(parser.parse(line.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            Log.w(TAG, "serial port " + port + " closed: " + e);
        }
    }

    public void send(ISendable sendable) {
        try {
            socket.getOutputStream().write(sendable.getBytes());
        } catch (IOException e) {
            Log.w(TAG, "nothing sent on " + port + ": " + e);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "closing " + port + ": " + e);
        }
    }
}
