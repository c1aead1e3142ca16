/*
 * Bundles app credentials, drive authorization and task progress into one Lombok value object with
 * a builder.
 */
package tools.mv.backend.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import tools.mv.backend.task.TaskProgress;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class AppDrive {
    private AppInfo info;
    private DriveAuth auth;
    private TaskProgress progress;
}
