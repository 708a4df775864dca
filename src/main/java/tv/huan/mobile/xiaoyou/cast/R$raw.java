/*
 * Holds a single public static int raw-resource identifier.
 */
package tv.huan.mobile.xiaoyou.cast;

public final class R$raw {
    public static int raw_7f0d002c = 2131558444;
}
