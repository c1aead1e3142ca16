package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The drive id and the DeleteParam to run on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriveDeleteParam {
    private String id;
    private DeleteParam param;
}
