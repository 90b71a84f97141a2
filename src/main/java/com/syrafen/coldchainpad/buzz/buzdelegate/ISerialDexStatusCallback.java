/*
 * MainActivity turns these calls into its title and ignores pos.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

/** Told when a test run at a serial position starts and how it ends. */
public interface ISerialDexStatusCallback {
    void start(int pos);

    void end(boolean success, int pos);
}
