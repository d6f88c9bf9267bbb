// Stand-in for the host platform's ThreadPools.
package kd.bos.threads;

import kd.bos.host.BackgroundTasks;

public class ThreadPools {

    /** Runs the task once on a new background thread of the running host (see BackgroundTasks). */
    public static void executeOnce(String name, Runnable task) {
        BackgroundTasks.current().submit(name, task);
    }
}
