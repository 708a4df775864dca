package tv.huan.mobile.xiaoyou.cast.module;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;

import java.io.IOException;

public final class UploadModule$ProgressRequestBody$ProgressSink extends ForwardingSink {
    public long bytesWritten;
    public final UploadModule.ProgressRequestBody body;

    public UploadModule$ProgressRequestBody$ProgressSink(BufferedSink bufferedSink, UploadModule.ProgressRequestBody body) {
        super(bufferedSink);
        this.body = body;
    }

    @Override
    public void write(Buffer buffer, long byteCount) throws IOException {
        super.write(buffer, byteCount);
        this.bytesWritten += byteCount;
        UploadModule.ProgressRequestBody.access$getOnProgress$p(this.body).invoke(this.bytesWritten);
    }
}
