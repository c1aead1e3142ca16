/*
 * Creates, renames, lists and deletes Drive records, with ctime and mtime in epoch milliseconds.
 * Deleting a drive first removes, through TaskService, each task that reads from it (fdid) or
 * writes to it (tdid), so no stored task keeps pointing at it.
 */
package tools.mv.backend.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tools.mv.backend.entity.Drive;
import tools.mv.backend.entity.Task;
import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.repository.DriveRepository;

@Service
public class DriveService {
    @Autowired
    private DriveRepository driveRepository;

    @Autowired
    private TaskService taskService;

    /**
     * The caller supplies the id. ctime and mtime share one timestamp, so a new drive starts
     * unmodified.
     */
    public Drive add(String id, String type, String name, String auth, String info) {
        long now = System.currentTimeMillis();
        Drive drive = Drive.builder().id(id).type(type).name(name).ctime(now).mtime(now).auth(auth).info(info).build();
        driveRepository.save(drive);
        return drive;
    }

    public void update(Drive drive) {
        drive.setMtime(System.currentTimeMillis());
        driveRepository.save(drive);
    }


    /**
     * Tasks are deleted before the drive. If TaskService.delete throws for a running task, the
     * drive row is not reached and stays. An unknown id deletes nothing.
     */
    public void delete(String id) {
        List<Task> tasksFrom = taskService.listByFdid(id);
        if (!tasksFrom.isEmpty()) {
            for (Task task : tasksFrom) {
                taskService.delete(task.getId());
            }
        }
        List<Task> tasksTo = taskService.listByTdid(id);
        if (!tasksTo.isEmpty()) {
            for (Task task : tasksTo) {
                taskService.delete(task.getId());
            }
        }
        Drive drive = get(id);
        if (drive != null) {
            driveRepository.deleteById(id);
        }
    }

    public Drive rename(String id, String name) {
        Drive drive = get(id);
        if (drive != null) {
            drive.setName(name);
            update(drive);
            return drive;
        } else {
            throw new BusinessException("Drive does not exist");
        }
    }

    public Drive get(String id) {
        return driveRepository.findById(id).orElse(null);
    }

    public List<Drive> listAll() {
        return driveRepository.findAll();
    }

    /**
     * Loads every drive and returns true on the first whose type equals the argument exactly. With
     * no drives the result is false.
     */
    public boolean hasTypeDrive(String type) {
        List<Drive> drives = listAll();
        for (Drive drive : drives) {
            if (drive.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
