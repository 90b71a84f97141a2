/*
 * Checks the passive protocol without a device or screen: the exact bytes PassiveSender builds,
 * what PassiveParser reads back, and how SerialDexDelegateImpl.areListsConsistent compares
 * check-point lists.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.PassiveSender;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ProtocolTest {

    private static String request(PassiveSender sender, String cmd) {
        return new String(sender.getCmdInstance(cmd).getBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void requestsCountMsgIdAndCarryTheParamsOfTheirCommand() {
        PassiveSender sender = new PassiveSender();
        HashMap<String, String> uart = new HashMap<>();
        uart.put("baud", "9600");
        sender.initUartData(uart);
        sender.initCheckPointData(new ArrayList<>(Arrays.asList("T1", "T2")));
        // A new sender already starts at msgId 0, so this reset changes nothing and the first
        // request gets 1.
        sender.resetMsgId();

        // syn has no params, so the key is left out entirely; keys appear in the order they were
        // added.
        assertEquals("{\"cmd\":\"syn\",\"msgId\":1}\n", request(sender, "syn"));
        assertNull(sender.getCmdInfo("syn"));
        assertEquals("{\"cmd\":\"uart\",\"msgId\":2,\"params\":{\"baud\":\"9600\"}}\n", request(sender, "uart"));
        // getCmdInfo does not advance msgId, so the cfset request below gets 3, not 4.
        assertEquals("[\"T1\",\"T2\"]", sender.getCmdInfo("cfset"));
        assertEquals("{\"cmd\":\"cfset\",\"msgId\":3,\"params\":[\"T1\",\"T2\"]}\n", request(sender, "cfset"));
        sender.resetMsgId();
        // After another reset the count starts over at 1.
        assertEquals("{\"cmd\":\"monitor\",\"msgId\":1}\n", request(sender, "monitor"));
    }

    private static CommonData reply(String line) {
        byte[] raw = line.getBytes(StandardCharsets.UTF_8);
        CommonData data = (CommonData) new PassiveParser().parse(raw);
        // The raw bytes of the line are kept exactly as they came.
        assertArrayEquals(raw, data.getRawData());
        return data;
    }

    @Test
    public void repliesKeepTheFormOfTheirParams() {
        CommonData notReady = reply("{\"cmd\":\"info\",\"msgId\":5,\"params\":\"NC\"}");
        assertEquals("info", notReady.getCmd());
        // A primitive params stays a String.
        assertEquals("NC", notReady.getParams());
        // An array becomes an ArrayList, which equals any list with the same elements in the same
        // order.
        assertEquals(Arrays.asList("T1", "T2"), reply("{\"cmd\":\"cfset\",\"params\":[\"T1\",\"T2\"]}").getParams());
        CommonData ack = reply("{\"cmd\":\"ack\",\"msgId\":1}");
        assertEquals("ack", ack.getCmd());
        // A line without params gives null.
        assertNull(ack.getParams());
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void checkPointListsAgreeWhateverTheirOrder() {
        // The same elements in a different order agree.
        assertTrue(SerialDexDelegateImpl.areListsConsistent(list("T1", "T2"), list("T2", "T1")));
        // A missing element, or one that differs, makes the lists disagree.
        assertFalse(SerialDexDelegateImpl.areListsConsistent(list("T1", "T2"), list("T1")));
        assertFalse(SerialDexDelegateImpl.areListsConsistent(list("T1", "T2"), list("T1", "T3")));
    }
}
