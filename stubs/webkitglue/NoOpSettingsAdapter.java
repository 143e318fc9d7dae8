// AndroidX WebKit's no-op settings adapter under the name MainActivity uses: every call does nothing.
package webkitglue;

import adapters.SettingsAdapter;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

public class NoOpSettingsAdapter extends SettingsAdapter {
    public NoOpSettingsAdapter(int kind, WebSettingsBoundaryInterface boundary) { super(kind, boundary); }

    @Override
    public void enableWebAuthentication() {}
}
