/* Stand-in for the serial library, which no registry serves: see README. */
package com.bugull.okstream.iocore;

/** Something to write to the serial line. */
public interface ISendable {
    byte[] getBytes();
}
