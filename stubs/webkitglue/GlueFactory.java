// AndroidX WebKit's WebView provider factory under the name MainActivity uses (the served androidx.webkit):
// converter is the installed WebView's WebkitToCompatConverterBoundaryInterface.
package webkitglue;

import androidx.webkit.internal.WebViewProviderFactory;

public final class GlueFactory {
    public final Object converter;

    public GlueFactory(WebViewProviderFactory factory) { converter = factory.getWebkitToCompatConverter(); }
}
