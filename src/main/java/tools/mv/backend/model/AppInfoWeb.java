/*
 * Web-facing form of AppInfo that uses client and redirect field names.
 */
package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class AppInfoWeb {
    private String clientId;
    private String clientSecret;
    private String redirectUrl;

    /**
     * Inverse of AppInfo.toAppInfoWeb, so a round trip keeps all three values.
     */
    public AppInfo toAppInfo() {
        return AppInfo.builder()
                .key(clientId)
                .secret(clientSecret)
                .callback(redirectUrl)
                .build();
    }
}
