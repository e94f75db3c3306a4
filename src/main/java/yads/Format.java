package yads;

/**
 * The format of the media being written when a write fails; ll carries it as is.
 */
public final class rx0 {
}
