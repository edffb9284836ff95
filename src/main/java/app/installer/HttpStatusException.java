/*
 * An IOException carrying the HTTP status code; download workers treat it as fatal.
 */
package app.installer;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        super("the server answered " + statusCode);
        this.statusCode = statusCode;
    }
}
