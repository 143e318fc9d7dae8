package com.brirorix.app;

import com.getcapacitor.JSObject;

/**
 * Forwards a string result to the match activity sync.
 */
public final class MatchActivityStringCallback implements callbacks.ResultListener {
    /**
     * Callback holding the sync arguments until the string result arrives.
     */
    public final ATSAMatchActivityPlugin plugin;
    public final String first;
    public final String second;
    public final String third;
    public final JSObject payload;
    public final long timeMillis;
    public final String fourth;
    public final String fifth;

    public MatchActivityStringCallback(ATSAMatchActivityPlugin plugin, String first, String second, String third, JSObject payload, long timeMillis, String fourth, String fifth) {
        this.plugin = plugin;
        this.first = first;
        this.second = second;
        this.third = third;
        this.payload = payload;
        this.timeMillis = timeMillis;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void onResult(Object result) {
        String fifth = this.fifth;
        // The result must be a String or null; any other type throws here.
        String value = (String)result;
        // Argument order differs from field order: time comes first and the received value last.
        ATSAMatchActivityPlugin.syncAsync(this.timeMillis, this.plugin, this.payload, this.first, this.second, this.third, this.fourth, fifth, value);
    }
}
