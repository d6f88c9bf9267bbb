// Stand-in for the host platform's MaccThreadHelper.
package kd.bos.ext.macc.thread;

import kd.bos.host.BackgroundTasks;

/** Runs tasks in the background, on real threads of the running host (see BackgroundTasks). */
public class MaccThreadHelper {

    public static void execute(Runnable task, MaccTaskType type) {
        BackgroundTasks.current().submit(type.name(), task);
    }
}
