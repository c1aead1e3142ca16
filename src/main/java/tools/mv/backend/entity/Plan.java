package tools.mv.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "plan")
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class Plan {
    @Id
    private String id;

    /**
     * What the plan starts; "task" is the only type PlanService runs, with the task id in val.
     */
    @Column(nullable = false)
    private String type;

    @Column(nullable = false)
    private String val;

    @Column(nullable = false)
    private String cron;
}
