package signing;

/**
 * Texts for the codes the package signature check returns.
 */
public final class ErrorMessages {

    public static String getMessage(int code) {
        return code == 0 ? "签名验证通过" : "签名验证失败，错误码 " + code;
    }
}
