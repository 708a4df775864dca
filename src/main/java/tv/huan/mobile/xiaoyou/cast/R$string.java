/*
 * Holds nineteen public static int fields, each set to a fixed number that other code reads as a
 * string resource id, following the platform's resource-id convention. The fields are not final,
 * so an assignment elsewhere would change the value for every reader. The class has no methods.
 */
package tv.huan.mobile.xiaoyou.cast;

public final class R$string {
    public static int string_7f0e0021 = 2131623969;
    public static int string_7f0e0022 = 2131623970;
    public static int string_7f0e0023 = 2131623971;
    public static int string_7f0e0024 = 2131623972;
    public static int string_7f0e0025 = 2131623973;
    public static int string_7f0e0026 = 2131623974;
    public static int string_7f0e0027 = 2131623975;
    public static int string_7f0e0028 = 2131623976;
    public static int string_7f0e0029 = 2131623977;
    public static int string_7f0e002a = 2131623978;
    public static int string_7f0e002b = 2131623979;
    public static int string_7f0e002c = 2131623980;
    public static int string_7f0e002d = 2131623981;
    public static int string_7f0e002e = 2131623982;
    public static int string_7f0e002f = 2131623983;
    public static int string_7f0e0031 = 2131623985;
    public static int string_7f0e005c = 2131624028;
    public static int string_7f0e005d = 2131624029;
    public static int string_7f0e005e = 2131624030;
}
