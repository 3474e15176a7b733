package app.io;

/**
 * Callbacks handed to NoopCloseable.empty, which ignores them.
 */
public interface Callback {}
