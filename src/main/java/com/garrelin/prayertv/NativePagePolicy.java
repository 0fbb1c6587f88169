/*
 * Classifies strings as the bundled home page, as native messages marked by PREFIX, or as
 * acceptable prompt targets. All URI checks go through localURI, which returns null for anything
 * unparseable, anything not https on HOST, anything with user info, or anything on a port other
 * than the default or 443.
 */
package com.garrelin.prayertv;

import java.net.URI;

final class NativePagePolicy {
    static final String HOST = "appassets.androidplatform.net";
    static final String PAGE = "/assets/site/index.html";
    static final String PREFIX = "__GARRELIN_NATIVE__";

    private static URI localURI(String value) {
        if (value == null) {
            return null;
        }
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !HOST.equalsIgnoreCase(uri.getHost())
                    || uri.getRawUserInfo() != null) {
                return null;
            }
            int port = uri.getPort();
            if (port != -1 && port != 443) {
                return null;
            }
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean isHome(String value) {
        URI uri = localURI(value);
        // Query and fragment are not checked here, so the home page with any query still counts as
        // home.
        return uri != null && PAGE.equals(uri.getRawPath());
    }

    static boolean isNativeMessage(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /**
     * A prompt is accepted only when it comes from the home page and targets either the home page
     * itself or the bare host root with no query or fragment.
     */
    static boolean acceptsPrompt(String pageUrl, String value) {
        if (!isHome(pageUrl)) {
            return false;
        }
        URI uri = localURI(value);
        if (uri == null) {
            return false;
        }
        String path = uri.getRawPath();
        return PAGE.equals(path)
                || ((path == null || path.isEmpty() || "/".equals(path))
                && uri.getRawQuery() == null && uri.getRawFragment() == null);
    }
}
