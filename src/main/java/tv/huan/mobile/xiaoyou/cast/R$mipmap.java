/*
 * Holds a single public static int mipmap identifier.
 */
package tv.huan.mobile.xiaoyou.cast;

public final class R$mipmap {
    public static int mipmap_7f0c0000 = 2131492864;
}
