// AndroidX WebKit's internal feature table under the name MainActivity uses (the served androidx.webkit).
package webkitglue;

import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.WebViewFeatureInternal;

public final class FeatureRegistry {
    private FeatureRegistry() {}

    public static final ApiFeature.NoFramework WEB_AUTHENTICATION = WebViewFeatureInternal.WEB_AUTHENTICATION;
}
