package tv.norladex.qttv;

import android.net.Uri;

import java.util.Locale;

/** Detects provider "dead channel" placeholder URLs. */
final class ProviderPlaceholder {
    private ProviderPlaceholder() {}

    /**
     * Returns true when the URL points to a provider "dead channel" placeholder (a path ending
     * in "/black.ts") rather than a real live stream.
     */
    static boolean isDeadChannelFeed(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        final String path;
        try {
            path = Uri.parse(url).getPath();
        } catch (Exception err) {
            return false;
        }
        // Only the path is checked, so a query string is ignored; ROOT lowercasing makes
        // "/BLACK.TS" match regardless of the device locale.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith("/black.ts");
    }
}
