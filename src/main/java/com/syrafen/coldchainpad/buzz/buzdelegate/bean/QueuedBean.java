/*
 * Only retryCount can change after construction, so setting it changes this bean for every holder
 * of it.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

/** One command of the test sequence: how often it may be sent, how long to wait for a reply, and the pause before each send. */
public class QueuedBean {

    private final String cmd;
    private int retryCount;
    private final long timeout;
    private final long delay;

    public QueuedBean(String cmd, int retryCount, long timeout) {
        // The three-argument form sets delay to 0.
        this(cmd, retryCount, timeout, 0);
    }

    public QueuedBean(String cmd, int retryCount, long timeout, long delay) {
        this.cmd = cmd;
        this.retryCount = retryCount;
        this.timeout = timeout;
        this.delay = delay;
    }

    public String getCmd() {
        return cmd;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getDelay() {
        return delay;
    }
}
