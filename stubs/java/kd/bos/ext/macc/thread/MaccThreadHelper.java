// Stand-in for the host platform's MaccThreadHelper.
package kd.bos.ext.macc.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks in the background, on one pool per task type. */
public class MaccThreadHelper {

    private static final Map<MaccTaskType, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static void execute(Runnable task, MaccTaskType type) {
        POOLS.computeIfAbsent(type, t -> Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "macc-" + t.name());
            thread.setDaemon(true);
            return thread;
        })).execute(task);
    }
}
