package tv.huan.mobile.xiaoyou.cast.module;

import okio.BufferedSink;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import kotlin.jvm.functions.Function1;

/** Request body for one chunk; written in 64 KiB slices so a cancel stops it early. */
public final class UploadModule$ChunkRequestBody extends RequestBody {

    public final byte[] bytes;

    public final UploadModule.UploadTask task;

    public final Function1 progress;

    public UploadModule$ChunkRequestBody(byte[] bytes, UploadModule.UploadTask task, Function1 progress) {
        this.bytes = bytes;
        this.task = task;
        this.progress = progress;
    }

    @Override
    public long contentLength() {
        return this.bytes.length;
    }

    @Override
    public MediaType contentType() {
        return MediaType.Companion.get("application/octet-stream");
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        int offset = 0;
        while (offset < this.bytes.length) {
            if (this.task.getCancelled()) {
                throw new IOException("cancelled");
            }
            int count = Math.min(65536, this.bytes.length - offset);
            bufferedSink.write(this.bytes, offset, count);
            offset += count;
            this.progress.invoke((long) offset);
        }
    }
}
