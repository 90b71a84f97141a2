/* Stand-in for the serial library, which no registry serves: see README. */
package com.bugull.okstream.pojo;

/** A frame received on the serial line. */
public class SerialData {

    private final byte[] rawData;

    public SerialData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
