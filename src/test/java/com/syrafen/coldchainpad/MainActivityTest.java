/*
 * Drives MainActivity under Robolectric, with a DtuStandIn on a loopback port as the serial line
 * and a ServerStandIn for uploads, then reads what the screen shows. Each test launches with
 * KEY_PORT3 pointing at the device, fixed uart and checkPoint extras, and a server URL. The
 * helpers find the buttons and the message view by their index in the layout built in onCreate.
 * The serial side runs on its own threads, so tests poll with waitFor, idling the main looper so
 * posted view changes land, and fail after 20 seconds. An unused port serves as an absent device
 * or server.
 */
package com.syrafen.coldchainpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import standin.DtuStandIn;
import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String IMEI = "860000000000001";
    private static final String VERSION = "V1.2";

    private ActivityController<MainActivity> controller;

    private static int device(String version) throws IOException {
        // Port 0 lets the system pick a free loopback port, and getPort reports which one it
        // picked.
        return device(new DtuStandIn(0, IMEI, version));
    }

    private static int device(DtuStandIn dtu) {
        Thread thread = new Thread(dtu);
        // A daemon thread, because the device's accept loop never ends by itself and must not keep
        // the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return dtu.getPort();
    }

    private static int unusedPort() throws IOException {
        // Binds a free port and releases it at once, so connecting to it is refused as long as
        // nothing else takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private MainActivity launch(int devicePort, String server) {
        // KEY_PORT3 matches MainActivity's POS, so position 3 is the only one opened.
        // SerialConnectionManager reads the port name as host:port.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("params", "{\"KEY_PORT3\":\"127.0.0.1:" + devicePort + "\",\"Gsm_Imei\":\"IMEI\"}")
                .putExtra("uart", "{\"baud\":\"9600\"}")
                .putExtra("checkPoint", "[\"T1\",\"T2\"]")
                .putExtra("server", server);
        // setup runs onCreate through onResume, so the connection is open and the uart and
        // checkPoint extras are sent before the test acts.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private View view(int index) {
        // Index 0 is the start button, 1 the continue button and 2 the ScrollView, in the order
        // onCreate adds them. Changing that order breaks every helper here.
        return ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private String messages() {
        return ((TextView) ((ScrollView) view(2)).getChildAt(0)).getText().toString();
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails after 20 seconds, showing the messages seen so far.
            assertTrue("no " + what + " in:\n" + messages(), System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Runs the view changes that MainActivity posted through runOnUiThread from the serial
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The messages once the worker has had a second more. */
    private String settled() throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        return messages();
    }

    private void waitFor(String message) throws InterruptedException {
        waitFor(message, () -> messages().contains(message));
    }

    /** Starts the run and confirms it once the first monitor reply asks for it. */
    private void runToUpload() throws InterruptedException {
        view(0).performClick();
        // A visible continue button means phase 2 of the passive action; start is disabled then
        // because the phase is not 1.
        waitFor("确认继续", () -> view(1).getVisibility() == View.VISIBLE);
        assertFalse(view(0).isEnabled());
        view(1).performClick();
    }

    @Test
    public void fullRunUploadsWhatTheDeviceReported() throws Exception {
        ServerStandIn server = new ServerStandIn(0, VERSION);
        MainActivity activity = launch(device(VERSION), "http://127.0.0.1:" + server.getPort());
        // The continue button stays hidden until start is pressed.
        assertEquals(View.GONE, view(1).getVisibility());
        runToUpload();
        waitFor("上报成功");
        assertTrue(messages().contains("cfset检测点列表一致"));
        // posted holds what was uploaded: the device's IMEI as MAC, and the version it reported.
        assertEquals(IMEI, server.posted.get("MAC"));
        assertEquals(VERSION, server.posted.get("VERSION"));
        assertEquals("检测通过", activity.getTitle().toString());
        // Start is enabled again once the run ends.
        assertTrue(view(0).isEnabled());
    }

    @Test
    public void wrongFirmwareIsRejectedWithItsCheck() throws Exception {
        ServerStandIn server = new ServerStandIn(0, VERSION);
        // The device reports V0.9 while the server expects V1.2, so the server's VERSION check
        // fails and is named in the message.
        MainActivity activity = launch(device("V0.9"), "http://127.0.0.1:" + server.getPort());
        runToUpload();
        waitFor("失败原因:VERSION");
        assertEquals("检测未通过", activity.getTitle().toString());
    }

    @Test
    public void silentDeviceEndsTheRunAfterItsRetries() throws Exception {
        // Nothing listens on either port, so the device never replies and the run ends after its
        // retries without reaching the server.
        MainActivity activity = launch(unusedPort(), "http://127.0.0.1:" + unusedPort());
        view(0).performClick();
        waitFor("重试多次均失败,请检查装置和连线");
        assertEquals("检测未通过", activity.getTitle().toString());
        assertTrue(view(0).isEnabled());
    }

    @Test
    public void closingWhileWaitingForAReplyStopsSending() throws Exception {
        launch(unusedPort(), "http://127.0.0.1:" + unusedPort());
        view(0).performClick();
        waitFor("发送指令:syn");
        // Destroy closes the serial connection while the run is still waiting for a syn reply.
        controller.pause().stop().destroy();
        String shown = settled();
        // Two reads a second apart must match, so no further message follows the close.
        assertEquals(shown, settled());
    }

    @Test
    public void checkPointListThatDiffersEndsTheRunOnce() throws Exception {
        DtuStandIn dtu = new DtuStandIn(0, IMEI, VERSION);
        // An empty array makes the device answer cfset with [] instead of the T1 and T2 it was
        // sent.
        dtu.fitted = new JsonArray();
        launch(device(dtu), "http://127.0.0.1:" + unusedPort());
        view(0).performClick();
        waitFor("cfset检测点列表存在错误,返回:[]");
        // The mismatch must end the run, so no second cfset error appears in the following second.
        assertFalse(settled().contains("cfset检测点检测报错"));
    }

    @Test
    public void unknownServerHostIsANetworkFault() throws Exception {
        // A host name that cannot resolve makes post throw, and netError turns that into the
        // network fault message.
        launch(device(VERSION), "http://dtu-server.invalid");
        runToUpload();
        waitFor("上报失败,网络连接故障");
    }

    @Test
    public void closingWhileWaitingForConfirmationEndsTheRunWithoutUpload() throws Exception {
        ServerStandIn server = new ServerStandIn(0, VERSION);
        launch(device(VERSION), "http://127.0.0.1:" + server.getPort());
        view(0).performClick();
        waitFor("确认继续", () -> view(1).getVisibility() == View.VISIBLE);
        controller.pause().stop().destroy();
        settled();
        // Clicking continue after destroy must start no monitor readings, which would show T1:4.0,
        // and no upload, so posted stays null.
        view(1).performClick();
        assertFalse(settled().contains("T1:4.0"));
        assertNull(server.posted);
    }
}
