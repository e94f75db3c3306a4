package yads;

/**
 * String helpers.
 */
public final class rh2 {
    private rh2() {}

    /** The prefix followed by the number in decimal, e.g. ("code ", 5) gives "code 5". */
    public static String a(String prefix, int value) {
        return prefix + value;
    }
}
