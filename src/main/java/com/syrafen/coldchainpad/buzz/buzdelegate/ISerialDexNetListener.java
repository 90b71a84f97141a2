/*
 * MainActivity calls exactly one of these per dtuResultUp2, with the parsed DtuResult on success.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

/** The outcome of a server request made through ISerialDexNetCallback. */
public interface ISerialDexNetListener {
    void netSuccess(Object result, Integer pos);

    void netError(Throwable t, Integer pos);
}
