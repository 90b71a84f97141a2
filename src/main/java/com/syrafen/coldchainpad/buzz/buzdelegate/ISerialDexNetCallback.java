/*
 * MainActivity implements this: it handles "passive" and "dtuResultUp2" and ignores every other
 * action.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import java.util.HashMap;

/** Carries out a named action for the delegate: a screen phase or a server request. */
public interface ISerialDexNetCallback {
    void net(String action, HashMap<String, String> data, int pos, ISerialDexNetListener listener);
}
