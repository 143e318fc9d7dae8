/*
 * Proxy selector that sends every connection direct and ignores any configured proxy, exposed
 * through one shared instance.
 */
package net.calvadex;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public final class DirectProxySelector extends ProxySelector {

    public static final DirectProxySelector INSTANCE = new DirectProxySelector();

    @Override
    public final List<Proxy> select(final URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        // A null URI is rejected; every other URI gets a single NO_PROXY entry.
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    @Override
    public final void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
        // no-op
    }
}
