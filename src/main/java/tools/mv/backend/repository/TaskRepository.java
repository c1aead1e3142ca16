/*
 * Spring Data JPA repository for Task entities, keyed by a String id.
 */
package tools.mv.backend.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import tools.mv.backend.entity.Task;

public interface TaskRepository extends JpaRepository<Task, String> {

}
