/*
 * Packs one deferred call into a Runnable with untyped slots, where kind chooses which static
 * method run invokes and how each slot is cast. Kind 0 ends a match activity session with four
 * strings, kind 1 runs a bridge plugin method, kind 2 applies a system bar style, and any other
 * kind finishes a WeChat authorization. The first two constructors fix kind at 0 and 2, while the
 * general one takes kind as given. Its caller must put objects of the types run casts to into the
 * matching slots, or run throws ClassCastException.
 */
package com.brirorix.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.plugin.SystemBars;

import ee.forgr.plugin.capacitor_wechat.CapacitorWechatPlugin;

/**
 * Runs one of several delegated calls selected by {@code kind}.
 */
public final class DelegatedCallRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final String label;
    public final Object secondary;
    public final Object extra;

    /**
     * Kind 0 with four strings, passed on to postEndSession in the order label, secondary, target,
     * extra, which differs from the parameter order.
     */
    public DelegatedCallRunnable(String label, String secondary, String target, String extra) {
        this.kind = 0;
        this.label = label;
        this.secondary = secondary;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Kind 2: target is the SystemBars instance, secondary is the style value and extra is the
     * call to settle.
     */
    public DelegatedCallRunnable(SystemBars target, String label, String secondary, PluginCall extra) {
        this.kind = 2;
        this.target = target;
        this.label = label;
        this.secondary = secondary;
        this.extra = extra;
    }

    /**
     * For kind 1, secondary is the Bridge, target the PluginHandle and extra the PluginCall. For
     * other kinds above 2, secondary is the WeChat plugin, target the call and extra an Integer
     * code.
     */
    public DelegatedCallRunnable(Object secondary, Object target, String label, Object extra, int kind) {
        this.kind = kind;
        this.secondary = secondary;
        this.target = target;
        this.label = label;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                String secondaryText = (String)this.secondary;
                String targetText = (String)this.target;
                String extraText = (String)this.extra;
                ATSAMatchActivityPlugin.postEndSession(this.label, secondaryText, targetText, extraText);
                return;
            case 1:
                Bridge bridge = (Bridge)this.secondary;
                PluginHandle handle = (PluginHandle)this.target;
                PluginCall bridgeCall = (PluginCall)this.extra;
                Bridge.runPluginMethod(bridge, handle, this.label, bridgeCall);
                return;
            case 2:
                SystemBars systemBars = (SystemBars)this.target;
                String barsValue = (String)this.secondary;
                PluginCall barsCall = (PluginCall)this.extra;
                SystemBars.applyStyle(systemBars, this.label, barsValue, barsCall);
                return;
            default:
                CapacitorWechatPlugin wechat = (CapacitorWechatPlugin)this.secondary;
                PluginCall wechatCall = (PluginCall)this.target;
                Integer code = (Integer)this.extra;
                CapacitorWechatPlugin.finishAuth(wechat, wechatCall, this.label, code);
        }
    }
}
