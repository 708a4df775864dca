/*
 * Kotlin function object that captures upload session, chunk and selection values, two LongRef
 * holders, a module and a label. On each invoke it passes them, with its argument, to
 * UploadModule.access$onChunkProgress and returns that call's result.
 */
package app.media;

import tv.huan.mobile.xiaoyou.cast.module.UploadModule;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Function carrier that forwards its {@code Long} argument, together with the captured
 * values, to {@link UploadModule#access$onChunkProgress}.
 */
public final class UploadInvoker implements Function1 {
    public final long sessionId;

    public final int chunkIndex;

    public final long selectionId;

    /**
     * The LongRef holders are shared by reference, so every invocation sees values written through
     * the same refs elsewhere.
     */
    public final Ref.LongRef resolve;

    public final Ref.LongRef reject;

    public final UploadModule receiver;

    public final String label;

    public UploadInvoker(long sessionId, int chunkIndex, long selectionId, Ref.LongRef resolve,
                         Ref.LongRef reject, UploadModule receiver, String label) {
        this.sessionId = sessionId;
        this.chunkIndex = chunkIndex;
        this.selectionId = selectionId;
        this.resolve = resolve;
        this.reject = reject;
        this.receiver = receiver;
        this.label = label;
    }

    @Override
    public final Object invoke(Object arg) {
        // The argument is cast to Long, so a non-Long value throws ClassCastException, and null is
        // passed on as null.
        return UploadModule.access$onChunkProgress(sessionId, chunkIndex, selectionId,
                resolve, reject, receiver, label,
                (Long) arg);
    }
}
