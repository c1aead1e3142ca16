/*
 * Hands out a fixed set of DriveUtil instances: borrow blocks until one is free, and release puts
 * it back. An empty list throws IllegalArgumentException, because the queue capacity must be
 * positive.
 */
package tools.mv.backend.util;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DriveUtilPool {

    private final BlockingQueue<DriveUtil> pool;

    public DriveUtilPool(List<DriveUtil> instances) {
        pool = new ArrayBlockingQueue<>(instances.size());
        pool.addAll(instances);
    }

    public DriveUtil borrow() throws Exception {
        return pool.take();
    }

    public boolean release(DriveUtil instance) {
        return pool.offer(instance);
    }

    /**
     * Closes only the instances currently in the queue; borrowed ones are skipped.
     */
    public void close() {
        for (DriveUtil instance : pool) {
            instance.close();
        }
    }
}
