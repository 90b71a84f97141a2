/*
 * MainActivity shows only value.first.first, one line per call, and ignores pos.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

/** Receives each message to show: ((text, status), extra) and the serial position. */
public interface ISerialDexUiValueCallback {
    void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos);
}
