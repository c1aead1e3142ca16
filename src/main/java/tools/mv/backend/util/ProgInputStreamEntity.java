/*
 * HTTP request body that reports upload progress. It copies the stream in chunks of up to 8192
 * bytes and, after each chunk, passes the running byte total to the drive's setUploadMsg. The
 * declared length is the node size, so the size must be set: a null size fails unboxing in the
 * constructor. The input stream is closed whether or not copying succeeds.
 */
package tools.mv.backend.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

import tools.mv.backend.drive.DriveParent;
import tools.mv.backend.model.Node;

public class ProgInputStreamEntity extends InputStreamEntity {

    private final Node node;
    private final DriveParent drive;

    public ProgInputStreamEntity(InputStream instream, Node node, DriveParent drive) {
        super(instream, node.getSize());
        this.node = node;
        this.drive = drive;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        final InputStream instream = this.getContent();
        try {
            byte[] buffer = new byte[8192]; // 8KB buffer
            int bytesRead;
            long transferred = 0;
            while ((bytesRead = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, bytesRead);
                transferred += bytesRead;
                drive.setUploadMsg(node, transferred);
            }
        } finally {
            instream.close();
        }
    }
}
