/*
 * Holds five fixed Long identifiers named for period-end steps; they are boxed Long values, so
 * compare them with equals rather than ==.
 */
package kd.macc.pct.algox.task;

public class TaskConfigConstant {
	public static final Long PCT_PENIODEND_CLEAR = 2478483074938677250L;
	public static final Long PCT_PENIODEND_CHECK = 2478483074938677249L;
	public static final Long PCT_PENIODEND_COSTCALC = 962097753498876930L;
	public static final Long PCT_PENIODEND_RESULT = 2478452741178389504L;
	public static final Long PCT_PENIODEND_MATLEVEL = 2478483074938677248L;
}
