package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FTPParam {
    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * The folder used as root; empty means the login folder.
     */
    private String path;
    /**
     * "ftps-explicit", "ftps-implicit", or anything else for plain FTP.
     */
    private String protocol;
    private String encoding;
    private boolean passive;

    /**
     * Everything but the password.
     */
    public FTPParam toInfo() {
        return FTPParam.builder().host(host).port(port).username(username).path(path)
                .protocol(protocol).encoding(encoding).passive(passive).build();
    }
}
