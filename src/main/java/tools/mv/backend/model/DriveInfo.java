package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Account and space of a drive; the connection sections hold only what may be shown.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriveInfo {
    private String name;
    private String email;
    private Long used;
    private Long total;
    private LocalParam local;
    private FTPParam ftp;
    private SFTPParam sftp;
    private WebDAVParam webdav;
    private MediaFireParam mediafire;
}
