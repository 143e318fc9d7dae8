/*
 * Reports to JavaScript how the app was installed and built: the installer package, a distribution
 * channel read from a string resource, the debuggable flag, and the version name and code.
 * installerPackage uses the API 30 install-source query and falls back to the deprecated installer
 * lookup on older versions or when the newer query throws; both report a missing or empty
 * installer as null. The static helpers take only a Context, so other native code can call them
 * without a plugin instance.
 */
package com.brirorix.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ATSAInstallSource")
public class ATSAInstallSourcePlugin extends Plugin {

    @PluginMethod
    public void getInfo(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();
        result.put("platform", "android");
        result.put("installer", installerPackage(context));
        result.put("channel", distributionChannel(context));
        // Reads the debuggable flag from the installed app's ApplicationInfo at runtime.
        result.put("debuggable", (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // If the package lookup fails, version and build are left out, but the call still resolves
        // with the other fields.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result.put("version", info.versionName);
            // From API 28 the long version code also includes the major part; build is sent as a
            // string in both cases.
            result.put("build", String.valueOf(Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode));
        } catch (Exception ignored) {}

        call.resolve(result);
    }

    public static String installerPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo info = packageManager.getInstallSourceInfo(packageName);
                String installer = info.getInstallingPackageName();
                return installer == null || installer.isEmpty() ? null : installer;
            }

            return legacyInstallerPackage(packageManager, packageName);
        } catch (Exception ignored) {
            // If the newer query fails in any way, the legacy query is tried once, and if that
            // also throws, null is returned.
            try {
                return legacyInstallerPackage(packageManager, packageName);
            } catch (Exception fallbackError) {
                return null;
            }
        }
    }

    private static String legacyInstallerPackage(PackageManager packageManager, String packageName) {
        @SuppressWarnings("deprecation")
        String installer = packageManager.getInstallerPackageName(packageName);
        return installer == null || installer.isEmpty() ? null : installer;
    }

    public static String distributionChannel(Context context) {
        try {
            // Returns null if the resource cannot be read at runtime.
            return context.getString(R.string.atsa_distribution_channel);
        } catch (Exception ignored) {
            return null;
        }
    }
}
