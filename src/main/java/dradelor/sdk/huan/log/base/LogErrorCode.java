package dradelor.sdk.huan.log.base;

/**
 * Marker for the classes that report HLog error codes.
 */
public interface LogErrorCode {
}
