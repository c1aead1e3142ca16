/*
 * Lombok data holder pairing a Node with a Boolean isNew flag, which may be null.
 */
package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateFolderResult {
    private Node node;
    private Boolean isNew;
}
