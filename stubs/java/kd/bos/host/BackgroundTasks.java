// The in-process host stand-in: the background tasks (threads) of one host run.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the tasks the platform's thread helpers are given on real daemon threads of this host.
 * A task that fails is logged and its error kept. A test (or the example) can wait for every task
 * started so far, including tasks started by tasks. Closing the host stops them.
 */
public final class BackgroundTasks implements AutoCloseable {

    private final AtomicInteger counter = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "host-task-" + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final List<Future<?>> started = new CopyOnWriteArrayList<>();
    private final List<Throwable> failures = new CopyOnWriteArrayList<>();

    /** The background tasks of the running host. */
    public static BackgroundTasks current() {
        return Host.current().service(BackgroundTasks.class, BackgroundTasks::new);
    }

    /** Starts the task on a thread of its own (named after the kind of task). */
    public void submit(String name, Runnable task) {
        started.add(pool.submit(() -> {
            String old = Thread.currentThread().getName();
            Thread.currentThread().setName(old + "-" + name);
            try {
                task.run();
            } catch (Throwable t) {
                failures.add(t);
                System.err.println("Background task " + name + " failed: " + t);
                t.printStackTrace();
            } finally {
                Thread.currentThread().setName(old);
            }
        }));
    }

    /** Waits until every task started so far has ended; false when the time ran out first. */
    public boolean awaitAll(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        int done = 0;
        while (done < started.size()) {
            Future<?> f = started.get(done);
            try {
                f.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (TimeoutException e) {
                return false;
            } catch (java.util.concurrent.ExecutionException e) {
                // Failures are kept by the task wrapper.
            }
            done++;
        }
        return true;
    }

    /** Errors thrown by finished tasks, in the order they ended. */
    public List<Throwable> getFailures() {
        return new ArrayList<>(failures);
    }

    @Override
    public void close() {
        pool.shutdownNow();
    }
}
