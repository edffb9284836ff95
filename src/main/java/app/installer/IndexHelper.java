/*
 * Converts a one-based value to a zero-based index, throwing for zero.
 */
package app.installer;

public abstract class IndexHelper {

    public static int toIndex(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }
}
