/*
 * Lombok-built value holder for a drive item that sorts by type first, then by name.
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
public class DriveRes implements Comparable<DriveRes> {

	private String id;
	private String type;
	private String name;
	private long   ctime;
	private long   mtime;

	public int compareTo(DriveRes obj) {
		// Type decides the order first, so ("dir","b") sorts before ("file","a"); a null type or
		// name throws NullPointerException.
		int res = this.getType().compareTo(obj.getType());

		if (res == 0) {
			return this.getName().compareTo(obj.getName());
		} else {
			return res;
		}
	}

}
