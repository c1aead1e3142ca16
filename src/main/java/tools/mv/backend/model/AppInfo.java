/*
 * Holds an app's key, secret and callback, and converts them to JSON or to the web field names.
 */
package tools.mv.backend.model;

import com.google.gson.Gson;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class AppInfo {
    private String key;
    private String secret;
    private String callback;

    /**
     * Gives the JSON that App.getAppInfo parses back; both sides use Gson's default field names.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Maps key to clientId, secret to clientSecret and callback to redirectUrl.
     */
    public AppInfoWeb toAppInfoWeb() {
        return AppInfoWeb.builder()
                .clientId(key)
                .clientSecret(secret)
                .redirectUrl(callback)
                .build();
    }
}
