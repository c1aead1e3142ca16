/*
 * Lombok data holder for a type string, a TaskParam and two further strings, fdid and tdid; each
 * field starts null unless set.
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
public class CreateTaskParam {
    private String type;
    private TaskParam param;
    private String fdid;
    private String tdid;
}
