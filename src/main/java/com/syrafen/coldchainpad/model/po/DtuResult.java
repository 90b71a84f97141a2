/*
 * Gson fills this from the reply body in MainActivity.post. result is false and checkList is null
 * when the reply omits them.
 */
package com.syrafen.coldchainpad.model.po;

import java.util.List;

/** The server's answer to dtuResultUp2. */
public class DtuResult {

    private boolean result;
    private List<CheckList> checkList;

    public boolean getResult() {
        return result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }
}
