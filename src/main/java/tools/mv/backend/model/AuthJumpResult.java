package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * status "success" carries the saved drive id, status "error" the failure message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthJumpResult {
    private String status;
    private String data;
}
