// AndroidX WebKit's glue to the installed WebView under the name MainActivity uses (the served androidx.webkit).
package webkitglue;

import androidx.webkit.internal.WebViewGlueCommunicator;

public final class WebViewGlue {
    private WebViewGlue() {}

    public static final GlueFactory factory = new GlueFactory(WebViewGlueCommunicator.getFactory());
}
