/*
 * Base class for calculation steps. It holds the shared calculation context and result manager,
 * which the runner sets before calling execute. execute is final and only calls doExecute, so each
 * subclass puts its work there. The helper methods read number values with a zero default and
 * write task record progress. Each progress write reloads the stored task record and copies it
 * into the calculation report.
 */
package kd.macc.pct.algox.calc.action;

import java.math.BigDecimal;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.pct.algox.calc.PctCostCalcContext;
import kd.macc.pct.algox.calc.PctCostCalcResultManager;
import kd.macc.pct.algox.utils.CalcReportHelper;

public abstract class AbstractPctCalcAction implements IPctCalcAction {

	/**
	 * Set through setContext before execute; the report helpers read input arguments from it.
	 */
	private PctCostCalcContext context;

	/**
	 * Gives access to the task recorder that the progress helpers write to.
	 */
	private PctCostCalcResultManager resultManager;

	public PctCostCalcContext getContext() {
		return context;
	}

	@Override
	public void setContext(PctCostCalcContext context) {
		this.context = context;
	}

	public PctCostCalcResultManager getResultManager() {
		return resultManager;
	}

	@Override
	public void setResultManager(PctCostCalcResultManager resultManager) {
		this.resultManager = resultManager;
	}

	@Override
	public final void execute() {
		doExecute();
	}

	/**
	 * 实际操作提供给子类实现
	 */
	protected abstract void doExecute();

	protected BigDecimal getBigDecimal(Object data) {
		// A null value becomes zero. A non-null value must already be a BigDecimal, or the cast
		// throws ClassCastException.
		return data == null ? BigDecimal.ZERO : (BigDecimal) data;
	}

	protected String getAlgoKey(String methodName) {
		// Joins the class name and method name directly with no separator between them.
		return this.getClass().getName() + methodName;
	}

	protected synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq) {
		// Both overloads lock the same instance, so this call passes a null detail to the
		// four-argument form, which holds the lock already.
		upateTaskRecordDetail(taskConfigDetailId, status, seq, null);
	}

	protected synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq,
			String detail) {
		this.resultManager.getTaskRecorder().upateTaskRecordDetail(taskConfigDetailId, status, seq, detail);
		// The recorder is updated first, so the reload below reads the new state; if no task
		// record is stored, the report is left unchanged.
		DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(this.context.getInputArgs().getTaskRecordId(),
				"sca_taskrecord");

		if (taskRecord != null) {
			CalcReportHelper.updateCalcRreport(this.context.getInputArgs().getCalcReportId(), taskRecord);
		}

	}

	protected synchronized Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId,
			String status, String bigtext) {
		// Saves the entry row through the recorder, then reloads the task record and refreshes the
		// calculation report before returning the recorder's tuple unchanged.
		Tuple2<Integer, Long> tuple = resultManager.getTaskRecorder().saveTaskRecordEntryRtEntryId(item, taskDetailId,
				status, bigtext);
		// 回写结算报告
		DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(this.context.getInputArgs().getTaskRecordId(),
				"sca_taskrecord");
		if (taskRecord != null) {
			CalcReportHelper.updateCalcRreport(this.context.getInputArgs().getCalcReportId(), taskRecord);
		}
		return tuple;
	}
}
