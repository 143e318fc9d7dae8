// Stand-in for the Capacitor WeChat plugin (WeChat's SDK and app are not here): a sign-in call waits until
// WeChat's response comes back through the app's WXEntryActivity.
package ee.forgr.plugin.capacitor_wechat;

import com.brirorix.app.DelegatedCallRunnable;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CapacitorWechat")
public class CapacitorWechatPlugin extends Plugin {
    private static CapacitorWechatPlugin current;
    private PluginCall waiting;

    @Override
    public void load() { current = this; }

    /** The request would go to the WeChat app, which is not here; the call waits for its response. */
    @PluginMethod
    public void auth(PluginCall call) { waiting = call; }

    static void onResponse(int code, String message) {
        CapacitorWechatPlugin plugin = current;
        if (plugin == null || plugin.waiting == null) return;
        PluginCall call = plugin.waiting;
        plugin.waiting = null;
        plugin.getActivity().runOnUiThread(new DelegatedCallRunnable(plugin, call, message, code, 3));
    }

    /** Code 0 is WeChat's success; any other code rejects with WeChat's message. */
    public static void finishAuth(CapacitorWechatPlugin plugin, PluginCall call, String message, Integer code) {
        if (code != null && code == 0) {
            JSObject result = new JSObject();
            result.put("code", code);
            call.resolve(result);
        } else {
            call.reject(message == null || message.isEmpty() ? "WeChat request failed" : message, String.valueOf(code));
        }
    }
}
