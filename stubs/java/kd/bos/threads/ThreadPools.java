// Stand-in for the host platform's ThreadPools.
package kd.bos.threads;

public class ThreadPools {

    /** Runs the task once on a new background thread with the given name. */
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
