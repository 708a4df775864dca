/*
 * Common base for the app-package sources, each one a chain Interceptor.
 */
package app.rpk;

import chain.Interceptor;

public abstract class RpkSource implements Interceptor {
}
