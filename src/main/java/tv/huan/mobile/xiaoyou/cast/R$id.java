/*
 * Holds seventeen public static int fields, each set to a fixed number that other code reads as a
 * view id, following the platform's resource-id convention. The fields are not final, so an
 * assignment anywhere would change the value every reader sees.
 */
package tv.huan.mobile.xiaoyou.cast;

public final class R$id {
    public static int id_7f08004d = 2131230797;
    public static int id_7f080050 = 2131230800;
    public static int id_7f08007e = 2131230846;
    public static int id_7f0800f6 = 2131230966;
    public static int id_7f080164 = 2131231076;
    public static int id_7f080165 = 2131231077;
    public static int id_7f080166 = 2131231078;
    public static int id_7f080167 = 2131231079;
    public static int id_7f080168 = 2131231080;
    public static int id_7f08016a = 2131231082;
    public static int id_7f08016b = 2131231083;
    public static int id_7f08016c = 2131231084;
    public static int id_7f08016d = 2131231085;
    public static int id_7f08016e = 2131231086;
    public static int id_7f08016f = 2131231087;
    public static int id_7f08017b = 2131231099;
    public static int id_7f08017c = 2131231100;
}
