/*
 * Request body naming a drive type and the app settings to store for it.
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
public class SaveApp {
    private String type;
    private AppInfoWeb info;
}
