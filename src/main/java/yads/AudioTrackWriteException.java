/*
 * Checked exception for a failed audio track write that carries the numeric error code, the Format
 * involved and whether the failure is recoverable, with the code also placed in the message.
 */
package yads;

public final class AudioTrackWriteException extends Exception {
    public final boolean isRecoverable;
    public final int errorCode;
    public final Format format;

    public AudioTrackWriteException(int errorCode, Format format, boolean isRecoverable) {
        super("AudioTrack write failed: " + errorCode);
        this.isRecoverable = isRecoverable;
        this.errorCode = errorCode;
        this.format = format;
    }
}
