package yads;

/**
 * Carries the error code, the format and whether the failure is recoverable.
 */
public final class ll extends Exception {
    public final boolean c;
    public final int b;
    public final rx0 d;

    public ll(int errorCode, rx0 format, boolean isRecoverable) {
        super(rh2.a("AudioTrack write failed: ", errorCode));
        this.c = isRecoverable;
        this.b = errorCode;
        this.d = format;
    }
}
