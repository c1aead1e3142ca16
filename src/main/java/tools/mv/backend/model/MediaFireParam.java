package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MediaFireParam {
    private String email;
    private String password;
    /**
     * Set by the sign-in: the account's ekey and the session token.
     */
    private String ekey;
    private String token;

    /**
     * The email alone.
     */
    public MediaFireParam toInfo() {
        return MediaFireParam.builder().email(email).build();
    }
}
