// AndroidX WebKit's feature check and boundary cast under the names MainActivity uses (the served androidx.webkit
// does the work).
package webviewcompat;

import androidx.webkit.WebViewFeature;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class WebViewSupport {
    private WebViewSupport() {}

    public static boolean isFeatureSupported(String feature) { return WebViewFeature.isFeatureSupported(feature); }

    public static <T> T castTo(Class<T> type, InvocationHandler handler) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(type, handler);
    }
}
