package app.di;

import g3.Provider;

/**
 * Marker type that adds no methods to Provider.
 */
public interface ScopeProvider<T> extends Provider<T> {}
