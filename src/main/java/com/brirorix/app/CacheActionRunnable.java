/*
 * Wraps a cache plugin call as a Runnable so it can run off the calling thread. Kind 0 runs
 * ATSACachePlugin.runDiagnose, and any other kind runs ATSACachePlugin.runClear, both with the
 * stored plugin and call.
 */
package com.brirorix.app;

import com.getcapacitor.PluginCall;

/**
 * Runs the cache plugin task selected by {@code kind}.
 */
public final class CacheActionRunnable implements Runnable {
    public final int kind;
    public final ATSACachePlugin plugin;
    public final PluginCall call;

    public CacheActionRunnable(ATSACachePlugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                ATSACachePlugin.runDiagnose(this.plugin, this.call);
                return;
            default:
                ATSACachePlugin.runClear(this.plugin, this.call);
        }
    }
}
