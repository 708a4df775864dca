/*
 * Holds five public static int layout identifiers with fixed values. The fields are not final.
 */
package tv.huan.mobile.xiaoyou.cast;

public final class R$layout {
    public static int layout_7f0b001d = 2131427357;
    public static int layout_7f0b001e = 2131427358;
    public static int layout_7f0b0020 = 2131427360;
    public static int layout_7f0b002d = 2131427373;
    public static int layout_7f0b002e = 2131427374;
}
