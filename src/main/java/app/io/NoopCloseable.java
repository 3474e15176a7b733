/*
 * A Closeable whose close does nothing; empty ignores both arguments and always returns the one
 * shared instance.
 */
package app.io;

import java.io.Closeable;

public final class NoopCloseable implements Closeable {

  private static final NoopCloseable EMPTY = new NoopCloseable(false, null);

  private NoopCloseable(boolean fixedClientIdSuggestion, Listener listener) {}

  public static NoopCloseable empty(boolean fixedClientIdSuggestion, Callback callbacks) {
    return EMPTY;
  }

  @Override
  public final void close() {}
}
