/*
 * Fixed set of store channels; the private constructor means only these five instances exist, so
 * they can be compared by identity.
 */
package com.common.common;

/** Store channels the code tells apart. */
public class Channel {
    public static final Channel GOOGLE = new Channel("google");
    public static final Channel SAMSUNG = new Channel("samsung");
    public static final Channel AMAZON = new Channel("amazon");
    public static final Channel HUAWEI = new Channel("huawei");
    public static final Channel XIAOMI = new Channel("xiaomi");

    private final String channel;

    private Channel(String channel) {
        this.channel = channel;
    }

    /**
     * Returns the lowercase name the constant was built with, e.g. "huawei".
     */
    public String getChannel() {
        return channel;
    }
}
