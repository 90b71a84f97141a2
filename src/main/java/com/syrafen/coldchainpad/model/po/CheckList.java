/*
 * Gson fills this from one checkList entry such as {"name":"MAC","checkResult":true}. A missing
 * field stays null or false.
 */
package com.syrafen.coldchainpad.model.po;

/** One named check of a DtuResult. */
public class CheckList {

    private String name;
    private boolean checkResult;

    public String getName() {
        return name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }
}
