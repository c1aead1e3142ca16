/*
 * Lombok data holder pairing an id string with a nullable Boolean base flag.
 */
package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EntityParam {

	private String id;
	private Boolean base;

}
