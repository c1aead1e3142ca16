/*
 * Spring Data JPA repository for Drive entities, keyed by a String id.
 */
package tools.mv.backend.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import tools.mv.backend.entity.Drive;

public interface DriveRepository extends JpaRepository<Drive, String> {
    

}
