/*
 * Opens a web page in the system browser. Failures are logged and otherwise ignored, since a link
 * that cannot open must not break the popup.
 */
package space.zallera.realitymini.popup;

import java.awt.Desktop;
import java.net.URI;

import space.zallera.realitymini.config.Log;

/** Opens links in the user's browser. */
final class Browser {

    private Browser() {
    }

    static void open(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                Log.LOGGER.info("No browser available to open {}", url);
            }
        } catch (Exception e) {
            Log.LOGGER.warn("Could not open {}: {}", url, e.toString());
        }
    }
}
