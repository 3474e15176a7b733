/*
 * A javax.inject Provider subtype that declares no methods of its own.
 */
package app.di;

import javax.inject.Provider;

public interface ScopeProvider<T> extends Provider<T> {}
