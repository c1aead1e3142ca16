package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The drive id and the ListParam to run on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriveListParam {
    private String id;
    private ListParam param;
}
