/*
 * Lombok data holder for uuid, access and refresh strings plus one optional parameter object per
 * backend kind; toDriveInfo turns the backend parameters into a new DriveInfo.
 */
package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriveAuth {
    private String uuid;
    private String access;
    private String refresh;
    private LocalParam local;
    private FTPParam ftp;
    private SFTPParam sftp;
    private WebDAVParam webdav;
    private MediaFireParam mediafire;

    /**
     * Only the five backend fields are carried over, so uuid, access and refresh never reach the
     * returned DriveInfo.
     */
    public DriveInfo toDriveInfo() {
        DriveInfo info = new DriveInfo();
        // local is set as is, while the other four pass through their own toInfo; any null backend
        // is skipped, so its setter is never called.
        if (local != null) info.setLocal(local);
        if (ftp != null) info.setFtp(ftp.toInfo());
        if (sftp != null) info.setSftp(sftp.toInfo());
        if (webdav != null) info.setWebdav(webdav.toInfo());
        if (mediafire != null) info.setMediafire(mediafire.toInfo());
        return info;
    }
}
