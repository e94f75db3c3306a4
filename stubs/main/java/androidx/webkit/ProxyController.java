// Stand-in for androidx.webkit.ProxyController: the device's WebView provider is not there under
// Robolectric, so the override is kept here and the listener runs on the given executor.
package androidx.webkit;

import java.util.concurrent.Executor;

public final class ProxyController {
    private static final ProxyController INSTANCE = new ProxyController();
    private volatile ProxyConfig current;

    private ProxyController() {}

    public static ProxyController getInstance() { return INSTANCE; }

    public void setProxyOverride(ProxyConfig config, Executor executor, Runnable listener) {
        current = config;
        executor.execute(listener);
    }

    public void clearProxyOverride(Executor executor, Runnable listener) {
        current = null;
        executor.execute(listener);
    }

    /** The override in force, or null (the stand-in's window onto what the WebView would use). */
    public ProxyConfig getProxyOverride() { return current; }
}
