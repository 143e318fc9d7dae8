// Stand-in for the Capacitor WeChat plugin's response activity (WeChat's SDK is not here): takes WeChat's
// response intent, hands its code and message to the plugin, and finishes.
package ee.forgr.plugin.capacitor_wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatResponseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (intent != null) {
            CapacitorWechatPlugin.onResponse(intent.getIntExtra("_wxapi_baseresp_errcode", -1), intent.getStringExtra("_wxapi_baseresp_errstr"));
        }
        finish();
    }
}
