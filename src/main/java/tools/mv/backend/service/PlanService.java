/*
 * Runs cron-driven plans, where each Plan row pairs a type and a value with a cron expression and
 * is mirrored by a future in an in-process scheduler. Rows are rescheduled from the repository
 * after construction. add saves and then schedules, delete cancels and then removes, and update is
 * a delete followed by an add. When a trigger fires, execute reloads the plan and, for type
 * "task", starts the referenced task through ManageTask. A plan whose row or task has vanished
 * cancels or deletes itself.
 */
package tools.mv.backend.service;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import tools.mv.backend.entity.Plan;
import tools.mv.backend.entity.Task;
import tools.mv.backend.repository.PlanRepository;
import tools.mv.backend.repository.TaskRepository;
import tools.mv.backend.task.ManageTask;
import tools.mv.backend.util.StringUtil;

@Service
public class PlanService {
    @Autowired
    private ManageTask manageTask;

    @Autowired
    private TaskRepository taskRepository;

    @Autowired
    private PlanRepository planRepository;

    private static final Logger logger = LoggerFactory.getLogger(PlanService.class);

    private final ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
    private final Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private final Map<String, String> crons = new ConcurrentHashMap<>();

    public PlanService() {
        taskScheduler.initialize();
    }

    @PostConstruct
    public void recover() {
        List<Plan> plans = planRepository.findAll();
        for (Plan plan : plans) {
            schedule(plan);
        }
    }

    @Transactional
    public void add(String type, String val, String cron) {
        Plan plan = new Plan();
        plan.setId(StringUtil.uuid());
        plan.setType(type);
        plan.setVal(val);
        plan.setCron(cron);
        planRepository.save(plan);
        schedule(plan);
    }

    @Transactional
    public void update(String type, String val, String cron) {
        // Every plan matching the pair is deleted first, so after the add exactly one plan with a
        // fresh id exists for it.
        delete(type, val);
        add(type, val, cron);
    }

    @Transactional
    public void delete(String type, String val) {
        List<Plan> list = new ArrayList<>();
        List<Plan> plans = planRepository.findAll();
        for (Plan plan : plans) {
            if (plan.getType().equals(type) && plan.getVal().equals(val)) {
                list.add(plan);
            }
        }
        for (Plan plan : list) {
            cancel(plan.getId());
            planRepository.deleteById(plan.getId());
        }
    }

    private void schedule(Plan plan) {
        // The CronTrigger constructor rejects an invalid expression with an exception before
        // either map is touched. The lambda captures only the id, so each run rereads the plan
        // from the repository.
        CronTrigger trigger = new CronTrigger(plan.getCron());
        ScheduledFuture<?> future = taskScheduler.schedule(() -> execute(plan.getId()), trigger);
        tasks.put(plan.getId(), future);
        crons.put(plan.getId(), plan.getCron());
    }

    private void cancel(String id) {
        ScheduledFuture<?> f = tasks.get(id);
        if (f != null) {
            // cancel(false) lets a run already in progress finish. Both maps are cleared even when
            // no future was recorded.
            f.cancel(false);
        }
        tasks.remove(id);
        crons.remove(id);
    }

    private void execute(String id) {
        // Runs for one plan id are serialized on the interned id string. A missing row cancels the
        // future, and a missing task deletes the plan. Exceptions from start are logged and not
        // rethrown, so the trigger keeps firing.
        synchronized (id.intern()) {
            Plan plan = planRepository.findById(id).orElse(null);
            if (plan == null) {
                cancel(id);
            } else {
                if ("task".equals(plan.getType())) {
                    String tid = plan.getVal();
                    Task task = taskRepository.findById(tid).orElse(null);
                    if (task == null) {
                        delete(plan.getType(), plan.getVal());
                    } else {
                        try {
                            manageTask.start(task);
                            logger.info(StringUtil.nowDate() + " Scheduled task is normal: " + tid + "，" + plan.getCron());
                        } catch (Exception e) {
                            logger.error(StringUtil.nowDate() + " Scheduled task error: " + tid + "，" + e.getMessage());
                        }
                    }
                }
            }
        }
    }
}
