/*
 * Lombok data holder wrapping a single Node; the no-args constructor leaves it null.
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
public class DownloadParam {
    private Node node;
}
