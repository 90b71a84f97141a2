/* Stand-in for the serial library, which no registry serves: see README. */
package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

/** Turns one received frame's bytes into a SerialData. */
public interface IParser {
    SerialData parse(byte[] frame);
}
