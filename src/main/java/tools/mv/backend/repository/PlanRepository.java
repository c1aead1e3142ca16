/*
 * Spring Data JPA repository for Plan entities, keyed by a String id.
 */
package tools.mv.backend.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import tools.mv.backend.entity.Plan;

public interface PlanRepository extends JpaRepository<Plan, String> {

}
