/*
 * Lombok data holder bundling a Node, an InputStream and a DriveUtil; the class never closes the
 * stream itself.
 */
package tools.mv.backend.model;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import tools.mv.backend.util.DriveUtil;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DownloadResult {
    private Node node;
    private InputStream in;
    private DriveUtil driveUtil;
}
