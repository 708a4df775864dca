/*
 * Declares an empty final class with no fields or methods.
 */
package tv.huan.mobile.xiaoyou.cast;

public final class R$style {}
