/*
 * Builds the one answer shape the API uses; each factory sets the status and fills either data or
 * msg, leaving the other null.
 */
package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of every API handler: status is "success", "warn" or "error".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResData {
    private String status;
    private String msg;
    private Object data;

    public static ResData success(Object data) {
        return ResData.builder().status("success").data(data).build();
    }

    /**
     * The tests expect this status for refusals such as denied access and the free tier's drive
     * limit.
     */
    public static ResData warn(String msg) {
        return ResData.builder().status("warn").msg(msg).build();
    }

    public static ResData error(String msg) {
        return ResData.builder().status("error").msg(msg).build();
    }
}
