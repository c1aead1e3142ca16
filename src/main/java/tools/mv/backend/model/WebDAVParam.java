/*
 * Connection settings of a WebDAV drive; toInfo gives a copy without the password for display.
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
public class WebDAVParam {
    /**
     * The folder used as root.
     */
    private String url;
    private String username;
    private String password;

    /**
     * Everything but the password.
     */
    public WebDAVParam toInfo() {
        // The password is left null in the copy.
        return WebDAVParam.builder().url(url).username(username).build();
    }
}
