/*
 * Lombok data holder for two ints, unitSize and numberOfUnits, which the no-args constructor
 * leaves at zero.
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
public class MediaFireResult {

	private int unitSize;
	private int numberOfUnits;

}
