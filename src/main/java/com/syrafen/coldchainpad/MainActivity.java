/*
 * Builds its screen in code and drives one SerialDexDelegateImpl, acting as all three of its
 * callbacks. onCreate parses the "params" extra into a map, sets the callbacks, calls init and
 * then open, and hands the "uart" and "checkPoint" extras to the delegate as manual results at
 * POS. The two buttons send "passive_start" and "passive_continue" the same way. The delegate
 * answers through delieveUiValue (a line of text), start and end (the title) and net. In net,
 * "passive" decides which button is usable, and "dtuResultUp2" posts the data to the server and
 * passes the DtuResult or the exception to the listener. Every view change goes through
 * runOnUiThread, so the callbacks may arrive on any thread.
 */
package com.syrafen.coldchainpad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Runs the DTU test sequence on the serial port that the "params" extra names under KEY_PORT3,
 * shows its messages and uploads what it read to the "server" extra's base URL.
 */
public class MainActivity extends Activity
        implements ISerialDexUiValueCallback, ISerialDexStatusCallback, ISerialDexNetCallback {

    /**
     * The serial position this screen drives. It must equal the digit in the KEY_PORT3 key of
     * params, because open reads position i from "KEY_PORT" + i, and it is passed with every
     * manual result.
     */
    private static final int POS = 3;

    static {
        // Runs once when the class loads. Logger prints nothing until an adapter is added, and
        // this adapter writes to logcat.
        Logger.addLogAdapter(new AndroidLogAdapter());
    }

    private final SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
    private final Gson gson = new Gson();
    private Button startButton;
    private Button continueButton;
    private TextView messages;
    /**
     * Base URL for uploads. If the extra is missing, post builds "null/dtuResultUp2", which new
     * URL rejects, and that failure goes to netError.
     */
    private String server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startButton = button("开始检测", "passive_start");
        continueButton = button("确认继续", "passive_continue");
        messages = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(messages);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(startButton);
        layout.addView(continueButton);
        layout.addView(scroll);
        setContentView(layout);

        server = getIntent().getStringExtra("server");
        // The callbacks are set before open, because once a connection is reading, a frame can
        // call back at any moment.
        delegate.setUiValueCallback(this);
        delegate.setStatusCallback(this);
        delegate.setNetCallback(this);
        // params must be present: Gson turns a missing extra into null, and open then calls get on
        // that map.
        delegate.init(gson.fromJson(getIntent().getStringExtra("params"), new TypeToken<HashMap<String, String>>() {}.getType()));
        delegate.open();
        // Sent after open as the extras' raw JSON text under their names; the tests pass uart as
        // {"baud":"9600"} and checkPoint as ["T1","T2"].
        delegate.manualResult(new Pair<>("uart", getIntent().getStringExtra("uart")), POS);
        delegate.manualResult(new Pair<>("checkPoint", getIntent().getStringExtra("checkPoint")), POS);
    }

    private Button button(String text, String action) {
        Button button = new Button(this);
        button.setText(text);
        // Both buttons send only their action name, with a null value, at POS; the button text
        // plays no part.
        button.setOnClickListener(v -> delegate.manualResult(new Pair<>(action, null), POS));
        return button;
    }

    @Override
    protected void onDestroy() {
        // The serial connections are closed before the activity goes, so no further frames are
        // read or shown.
        delegate.close();
        super.onDestroy();
    }

    @Override
    public void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos) {
        // Shows only the text in value.first. The status integer, value.second and pos are
        // dropped.
        runOnUiThread(() -> messages.append(value.first.first + "\n"));
    }

    @Override
    public void start(int pos) {
        runOnUiThread(() -> setTitle("检测中"));
    }

    @Override
    public void end(boolean success, int pos) {
        runOnUiThread(() -> setTitle(success ? "检测通过" : "检测未通过"));
    }

    /** "passive" shows the phase in isShow: 1 idle, 0 running, 2 waiting for 确认继续. */
    @Override
    public void net(String action, HashMap<String, String> data, int pos, ISerialDexNetListener listener) {
        if ("passive".equals(action)) {
            // Parsed on the calling thread, so a missing or non-numeric isShow throws
            // NumberFormatException before any view changes. Phase 1 enables start and hides
            // continue. Phase 0 disables start and hides continue. Phase 2 disables start and
            // shows continue.
            int phase = Integer.parseInt(data.get("isShow"));
            runOnUiThread(() -> {
                startButton.setEnabled(phase == 1);
                continueButton.setVisibility(phase == 2 ? View.VISIBLE : View.GONE);
            });
        } else if ("dtuResultUp2".equals(action)) {
            DtuResult result;
            try {
                // post blocks this thread until the reply is read. A refused connection, an
                // unknown host, a non-2xx status or an unreadable body all end in netError.
                result = post(server + "/dtuResultUp2", data);
            } catch (Exception e) {
                listener.netError(e, pos);
                return;
            }
            // Called outside the try, so an exception thrown from netSuccess is not reported as a
            // network error. Actions other than these two never reach the listener.
            listener.netSuccess(result, pos);
        }
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST. The body is the data map as one JSON
     * object, and the reply body is read as a DtuResult.
     */
    private DtuResult post(String url, HashMap<String, String> data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(gson.toJson(data).getBytes(StandardCharsets.UTF_8));
        }
        try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return gson.fromJson(in, DtuResult.class);
        }
    }
}
