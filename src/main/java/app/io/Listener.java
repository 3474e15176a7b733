package app.io;

/**
 * Receives the events of a closeable; NoopCloseable ignores it.
 */
public interface Listener {}
