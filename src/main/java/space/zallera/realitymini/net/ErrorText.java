/*
 * Maps an exception to one localized line by checking in a fixed order: network and timeout
 * failures, then a message containing "stale signature", then an unauthorized API response, then
 * an auth error's own message, and finally the raw message or the class name.
 */
package space.zallera.realitymini.net;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;

import space.zallera.realitymini.i18n.Lang;

/**
 * Turns a thrown error into the user-facing text shown on screen.
 */
public final class ErrorText {
    private ErrorText() {}

    /** True if the error is an API response reporting an unauthorized session. */
    public static boolean isUnauthorized(Throwable t) {
        return t instanceof ApiException api && api.isUnauthorized();
    }

    /**
     * The player-facing line for {@code t}, in the active language.
     */
    public static String describe(Throwable t) {
        if (t instanceof ConnectException
                || t instanceof UnknownHostException
                || t instanceof HttpConnectTimeoutException
                || t instanceof HttpTimeoutException) {
            return Lang.t("common.offline");
        }
        String msg = t.getMessage();
        // This text check runs before isUnauthorized, so an unauthorized response whose message
        // contains the marker shows the clock text, not the session text.
        if (msg != null && msg.contains("stale signature")) {
            return Lang.t("login.clock_skew");
        }
        if (isUnauthorized(t)) {
            return Lang.t("common.session_expired");
        }
        if (t instanceof AuthService.AuthException auth && auth.error.message() != null
                && !auth.error.message().isBlank()) {
            return auth.error.message();
        }
        // The result is never blank when the class has a simple name, e.g. an IOException without
        // a message shows "IOException".
        return msg != null && !msg.isBlank() ? msg : t.getClass().getSimpleName();
    }
}
