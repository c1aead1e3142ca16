/*
 * Lombok data holder wrapping a single Node, built by builder or constructors.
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
public class DeleteParam {
    private Node node;
}
