/*
 * Spring Data JPA repository for App entities, keyed by a String id.
 */
package tools.mv.backend.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import tools.mv.backend.entity.App;

public interface AppRepository extends JpaRepository<App, String> {

}
