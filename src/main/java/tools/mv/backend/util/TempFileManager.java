package tools.mv.backend.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

import tools.mv.backend.drive.DriveParent;
import tools.mv.backend.model.Node;

/**
 * Copies a one-shot input stream to disk so it can be hashed first and then read again for upload.
 */
public class TempFileManager {

    private final InputStream source;
    private final DriveParent drive;
    private final Node node;
    private File tempFile;

    public TempFileManager(InputStream source, Node node, DriveParent drive) {
        this.source = source;
        this.node = node;
        this.drive = drive;
    }

    /**
     * Save the source data to a temporary file, calculate its hash value, and report the progress to the drive.
     *
     * @return SHA-256 hash
     */
    public String saveToTempAndHash() throws IOException, NoSuchAlgorithmException {
        // Write-once: a second call would lose the first file and read an already consumed source.
        if (this.tempFile != null) {
            throw new IllegalStateException("The temporary file already exists and cannot be written again.");
        }

        this.tempFile = Files.createTempFile("upload_", ".tmp").toFile();
        // Lets the JVM remove the file even if deleteTempFile is never called.
        this.tempFile.deleteOnExit(); // Automatically delete when exiting

        MessageDigest md = MessageDigest.getInstance("SHA-256");

        // The digest is updated as bytes pass through, so hashing and copying take a single read
        // of the source.
        try (InputStream in = new DigestInputStream(this.source, md);
             OutputStream out = new FileOutputStream(this.tempFile)) {

            byte[] buffer = new byte[8192];
            int len;
            long uploadBytes = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                uploadBytes += len;
                // Reports the running byte total after each chunk, labelled as the hashing phase.
                drive.setCustomMsg(node, uploadBytes, "SHA-256");
            }
        }

        // digest is taken after both streams close, so every byte written is included.
        return Hex.encodeHexString(md.digest());
    }

    /**
     * Get the input stream of a temporary file
     */
    public InputStream getInputStream() throws IOException {
        if (tempFile == null) {
            throw new IllegalStateException("The temporary file has not been created. Please call saveToTempAndHash() first.");
        }
        // Each call opens a new stream from the start of the file; closing it is the caller's job.
        return new FileInputStream(tempFile);
    }

    /**
     * Delete temporary files (optional, will automatically delete when exiting JVM)
     */
    public void deleteTempFile() {
        if (tempFile != null && tempFile.exists()) {
            // A failed delete is deferred to JVM exit, and the field is cleared either way.
            if (!tempFile.delete()) {
                tempFile.deleteOnExit(); // Failure to delete, try again before exiting
            }
            this.tempFile = null;
        }
    }
}
