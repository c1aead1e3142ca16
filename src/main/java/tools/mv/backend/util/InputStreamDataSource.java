package tools.mv.backend.util;

import com.pcloud.sdk.DataSource;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;

/**
 * Hands a stream of known size to the pCloud SDK as the content of an upload.
 */
public class InputStreamDataSource extends DataSource {

    private final InputStream in;
    private final long size;

    public InputStreamDataSource(InputStream in, long size) {
        this.in = in;
        this.size = size;
    }

    @Override
    public long contentLength() {
        return size;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The stream stays open: the drive that opened it closes it when the transfer finishes.
        sink.writeAll(Okio.source(in));
    }
}
