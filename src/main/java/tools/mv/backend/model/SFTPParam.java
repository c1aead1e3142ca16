package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SFTPParam {
    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * Key text (OpenSSH or PEM); when set it is used instead of the password.
     */
    private String privateKey;
    private String passphrase;
    /**
     * The folder used as root; empty means the login folder.
     */
    private String path;

    /**
     * Everything but the password, key and passphrase.
     */
    public SFTPParam toInfo() {
        return SFTPParam.builder().host(host).port(port).username(username).path(path).build();
    }
}
