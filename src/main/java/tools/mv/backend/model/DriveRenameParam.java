package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The drive id and the RenameParam to run on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriveRenameParam {
    private String id;
    private RenameParam param;
}
