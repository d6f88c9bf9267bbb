/*
 * Base for the task classes: it keeps the constructor's parameter string and passes it to the
 * subclass's doTask when run is called.
 */
package kd.macc.pct.algox.task;

public abstract class TaskRunning implements Runnable {

	private String param = "";

	public TaskRunning(String param) {
		this.param = param;
	}

	protected abstract void doTask(String taskParam);

	@Override
	public void run() {
		doTask(param);
	}
}
