package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Posted as JSON to the origin's /api/feedback/add.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FeedbackParam {
    private String email;
    private String content;
}
