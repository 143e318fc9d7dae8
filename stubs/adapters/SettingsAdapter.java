// AndroidX WebKit's WebSettingsAdapter under the name MainActivity uses (the served androidx.webkit does the work);
// kind is the caller's adapter tag and selects nothing here.
package adapters;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.internal.WebSettingsAdapter;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

public class SettingsAdapter extends WebSettingsAdapter {
    public SettingsAdapter(int kind, WebSettingsBoundaryInterface boundary) { super(boundary); }

    /** Lets the WebView answer WebAuthn (passkey) requests for this app. */
    public void enableWebAuthentication() {
        setWebAuthenticationSupport(WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
    }
}
