/*
 * Bundles two services, a TaskRun and two separate executor pools into one Lombok-built object, so
 * they can be passed together as a single argument.
 */
package tools.mv.backend.model;

import java.util.concurrent.ExecutorService;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import tools.mv.backend.service.AppService;
import tools.mv.backend.service.DriveService;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ExecTaskParam {

	private AppService      appService;
	private DriveService    driveService;
	private TaskRun         taskRun;
	private ExecutorService workerPool;
	private ExecutorService listPool;

}
