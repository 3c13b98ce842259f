package space.zallera.realitymini.net;

import java.io.IOException;

/** A Reality API call answered with a status that is not 2xx. */
public class ApiException extends IOException {
    public final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    /** The server no longer accepts the session token. */
    public boolean isUnauthorized() {
        return status == 401;
    }
}
