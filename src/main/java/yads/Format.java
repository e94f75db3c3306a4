package yads;

/**
 * The format of the media being written when a write fails; AudioTrackWriteException carries it as is.
 */
public final class Format {
}
