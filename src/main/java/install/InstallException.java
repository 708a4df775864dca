/*
 * Install failure that carries a numeric code alongside its message. toString renders both as
 * "{code message}", and the stack trace is neither exposed nor printed.
 */
package install;

import java.io.PrintStream;
import java.io.PrintWriter;

public class InstallException extends RuntimeException {
    public final int code;

    public InstallException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "{" + getCode() + " " + getMessage() + "}";
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        // With an empty array, any caller walking the trace sees no frames.
        return new StackTraceElement[0];  // 返回空数组，阻止堆栈访问
    }

    @Override
    public void printStackTrace(PrintStream s) {
        // 不执行任何操作，即不打印异常堆栈
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        // 不执行任何操作，即不打印异常堆栈
    }
}
