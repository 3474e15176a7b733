package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * ScopedProvider caches the value returned by a provider and returns this value directly
 * subsequently.
 */
public final class ScopedProvider<T> implements Provider<T> {
  private static final Object UNINITIALIZED = new Object();
  private volatile Provider<T> delegate;
  private volatile Object instance = UNINITIALIZED;

  private ScopedProvider(Provider<T> delegate) {
    this.delegate = delegate;
  }

  /**
   * Returns a Provider that caches the instance from the given delegateProvider.
   */
  public static <P extends Provider<T>, T> Provider<T> of(P delegateProvider) {
    Preconditions.checkNotNull(delegateProvider);
    // Wrapping an existing ScopedProvider would only add a second cache layer, so it is returned
    // as is.
    if (delegateProvider instanceof ScopedProvider) {
      return delegateProvider;
    }
    return new ScopedProvider<T>(delegateProvider);
  }

  @SuppressWarnings("unchecked") // cast only happens when result comes from the provider
  @Override
  public T get() {
    // Fast path: once a value is stored, one volatile read returns it without taking the lock.
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        // Re-read under the lock, since another thread may have stored a value while this one
        // waited.
        result = instance;
        if (result == UNINITIALIZED) {
          result = delegate.get();
          // A reentrant get() from inside delegate.get() on the same thread may already have
          // stored a value; a different second result throws.
          instance = checkResult(instance, result);
          /* Null out the reference to the provider. We are never going to need it again, so we
           * can make it eligible for GC. */
          delegate = null;
        }
      }
    }
    return (T) result;
  }

  public static Object checkResult(Object oldResult, Object result) {
    // A reentrant call returning the very same instance is accepted; only a distinct object fails.
    if ((oldResult != UNINITIALIZED) && (oldResult != result)) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning "
              + "different results: "
              + oldResult
              + " & "
              + result
              + ". This is likely "
              + "due to a circular dependency.");
    }
    return result;
  }
}
