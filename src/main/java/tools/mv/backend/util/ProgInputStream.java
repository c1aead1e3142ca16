package tools.mv.backend.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import tools.mv.backend.drive.DriveParent;
import tools.mv.backend.model.Node;

/**
 * Counts the bytes an upload reads from the source and reports each read to the drive as upload
 * progress of the node.
 */
public class ProgInputStream extends FilterInputStream {

    private final Node node;
    private final DriveParent drive;
    private long sum;

    public ProgInputStream(InputStream in, Node node, DriveParent drive) {
        super(in);
        this.node = node;
        this.drive = drive;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        if (read > 0) {
            count(read);
        }
        return read;
    }

    private void count(int read) {
        sum += read;
        drive.setUploadMsg(node, sum);
    }

    /**
     * Bytes read so far.
     */
    public long getSum() {
        return sum;
    }
}
