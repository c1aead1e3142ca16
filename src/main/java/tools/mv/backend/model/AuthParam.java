/*
 * Carries the inputs of one authorization request: type and way strings, per-storage parameter
 * objects, state, code and a raw map.
 */
package tools.mv.backend.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class AuthParam {
    private String type;
    private String way;
    private LocalParam local;
    private FTPParam ftp;
    private SFTPParam sftp;
    private WebDAVParam webdav;
    private MediaFireParam mediafire;
    private String state;
    private String code;
    /**
     * Each key maps to an array, so one name can hold several values.
     */
    private Map<String, String[]> map;
}
