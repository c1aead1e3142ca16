/*
 * Forwards Google API media-upload progress to the drive object: on each state change the uploader
 * reports, the number of bytes sent so far for the given node goes to DriveParent.setUploadMsg.
 * In-progress and completed states are reported the same way, and any other state is ignored.
 */
package tools.mv.backend.util;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;

import tools.mv.backend.drive.DriveParent;
import tools.mv.backend.model.Node;

public class ProgMediaHttpUploaderProgressListener implements MediaHttpUploaderProgressListener {

    private final Node node;

    private final DriveParent drive;

    public ProgMediaHttpUploaderProgressListener(Node node, DriveParent drive) {
        this.node = node;
        this.drive = drive;
    }

    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        // Both branches pass the running byte count. The completed branch makes the final total
        // get reported once the last chunk is sent.
        if (uploader.getUploadState() == MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS) {
            this.drive.setUploadMsg(this.node, uploader.getNumBytesUploaded());
        } else if (uploader.getUploadState() == MediaHttpUploader.UploadState.MEDIA_COMPLETE) {
            this.drive.setUploadMsg(this.node, uploader.getNumBytesUploaded());
        }

    }
}
