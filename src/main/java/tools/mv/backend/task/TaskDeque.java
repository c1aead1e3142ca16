package tools.mv.backend.task;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.stereotype.Component;

/**
 * Holds ids of pending tasks in FIFO order, and the same id may appear twice.
 */
@Component
public class TaskDeque {

    /**
     * Scheduled and request threads call these methods, so the deque is a concurrent one.
     */
    private Deque<String> deque = new ConcurrentLinkedDeque<>();

    public void addLast(String taskId) {
        deque.addLast(taskId);
    }

    public void addFirst(String taskId) {
        deque.addFirst(taskId);
    }

    public String pollFirst() {
        return deque.pollFirst();
    }

    public void remove(String taskId) {
        deque.remove(taskId);
    }

}
