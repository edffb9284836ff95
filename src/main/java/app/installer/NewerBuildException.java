/*
 * An IOException telling that the file on the server changed since its ETag was stored, so the
 * part file belongs to an older build and the download starts over.
 */
package app.installer;

import java.io.IOException;

public final class NewerBuildException extends IOException {
    public NewerBuildException(String message) {
        super(message);
    }
}
