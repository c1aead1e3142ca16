package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The drive id and the MkdirParam to run on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriveMkdirParam {
    private String id;
    private MkdirParam param;
}
