/*
 * Template for a single validity check inside a calculation run. doExecute marks the check's task
 * detail as running, runs doCheck unless skipCheck says otherwise, logs how long it took, updates
 * the unit's task record, and then marks the detail as skipped or done. While the check runs, the
 * subclass calls dealAuditChecker or dealNoConfirmChecker with a dataset of failing bills. These
 * add one result entry through saveCheckResult and write a detail record built by initCheckDetail.
 * doExecute must run first, because those helpers read the id and start time it sets.
 */
package kd.macc.pct.algox.calc.action;

import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.LogUtils;
import kd.macc.pct.algox.CalcReportResultEnum;
import kd.macc.pct.algox.calc.PctSingleCheckContext;
import kd.macc.pct.algox.calc.check.CheckResultInfo;
import kd.macc.pct.algox.utils.PctAlgoxTimeUtils;

/**
 * 合法性检查抽象类，记录日志成功失败信息收集记录操作<br>
 * 
 *
 */
public abstract class AbstractPctSingleCheckAction extends AbstractPctCalcAction implements IPctSingleCheckAction {

	/**
	 * Fixed key string naming this check type; it is public and static, so other code can refer to
	 * it without an instance.
	 */
	public static final String algoKey = "kd.macc.pct.algox.costcalc.check.AbstractPctSingleCheckAction";

	private final static Log logger = LogFactory.getLog(AbstractPctSingleCheckAction.class);

	private PctSingleCheckContext singCheckContext;

	/**
	 * Created once for each doExecute call and used both as the result entry id and as the detail
	 * record id, which ties the two together.
	 */
	private Long globalId;

	/**
	 * Start of the check; saveCheckResult measures the elapsed milliseconds from this value.
	 */
	private Date startRunDate;

	private String itemDesc;

	@Override
	public void setSingCheckContext(PctSingleCheckContext singCheckContext) {
		this.singCheckContext = singCheckContext;
	}

	@Override
	public PctSingleCheckContext getSingCheckContext() {
		return singCheckContext;
	}

	@Override
	protected void doExecute() {
		// Must be assigned before doCheck, because saveCheckResult and initCheckDetail read
		// globalId and startRunDate.
		this.globalId = DBServiceHelper.genGlobalLongId();
		this.startRunDate = TimeServiceHelper.now();
		getResultManager().getTaskRecorder().upateTaskRecordDetail(getTaskConfigDetailId(), "2");
		long start = System.currentTimeMillis();
		if (!skipCheck()) {// 不跳过检查项
			doCheck();
		}
		LogUtils.logInfo(getContext().getInputArgs().getCalcReportId(), logger,
				String.format(ResManager.loadKDString("合法性检查：%1$s,耗时:%2$s", "AbstractPctSingleCheckAction_0", "macc-pct", new Object[0]),
						this.getClass().toString(), System.currentTimeMillis() - start));
		getResultManager().getTaskRecorder().upateTaskRecord(getSingCheckContext().getUnitProcess(), null);
		// skipCheck is called a second time here, so an override must give the same answer both
		// times or the final status will not match what actually ran.
		if (skipCheck()) {// 跳过检查项
			getResultManager().getTaskRecorder().upateTaskRecordDetail(getTaskConfigDetailId(), "1");
		} else {
			getResultManager().getTaskRecorder().upateTaskRecordDetail(getTaskConfigDetailId(), "4");
		}
	}

	protected abstract void doCheck();

	/**
	 * 是否跳过检查项
	 */
	protected boolean skipCheck() {
		return false;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	protected abstract Long getTaskConfigDetailId();

	/**
	 * Every row in data is counted as an unaudited bill and becomes one detail line. An empty
	 * dataset saves a pass result and writes no detail record.
	 */
	protected void dealAuditChecker(DataSet data) {
		// 初始化
		DynamicObject checkDetail = initCheckDetail();

		// 检查明细分录
		DynamicObjectCollection entry = checkDetail.getDynamicObjectCollection("entryentity");
		// 检查没有通过时，记录检查没有通过的单
		String tip = ResManager.loadKDString("单据编号：%s 没有审核。", "AbstractPctSingleCheckAction_1", "macc-pct", new Object[0]);
		// 检查明细分录
		int unAuditCount = 0;
		Row row;
		for (Iterator<Row> it = data.iterator(); it.hasNext();) {
			row = it.next();
			DynamicObject newEntry = entry.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("checkdetail", String.format(tip, row.getString("billno")));
			unAuditCount++;
		}

		// 保存
		CheckResultInfo info = new CheckResultInfo();
		// Zero rows means pass; with three rows, for example, the result is no-pass and the
		// message reports 3 unaudited bills.
		if (unAuditCount == 0) {
			info.setResult(CalcReportResultEnum.CALCREPORT_PASS.getValue());
		} else {
			info.setResult(CalcReportResultEnum.CALCREPORT_NOPASS.getValue());
			info.setCheckdesc(String.format(ResManager.loadKDString("%s张单据没有审核，请检查。", "AbstractPctSingleCheckAction_2", "macc-pct", new Object[0]),
					unAuditCount));
		}
		saveCheckResult(info);
		// The detail record is saved only when at least one line exists, so a passing check leaves
		// no detail behind.
		if (entry.size() > 0) {
			SaveServiceHelper.save(new DynamicObject[] { checkDetail });
		}
	}

	/**
	 * Same flow as dealAuditChecker, but each row here is a bill whose allocation status is not
	 * confirmed.
	 */
	public void dealNoConfirmChecker(DataSet data) {
		DynamicObject checkDetail = initCheckDetail();
		// 检查明细分录
		DynamicObjectCollection entry = checkDetail.getDynamicObjectCollection("entryentity");
		// 检查没有通过时，记录检查没有通过的单
		String tip = ResManager.loadKDString("单据编号：%s 分配状态≠已确认。", "AbstractPctSingleCheckAction_3", "macc-pct", new Object[0]);
		Row row;
		int unConfirmCount = 0;
		for (Iterator<Row> it = data.iterator(); it.hasNext();) {
			row = it.next();
			DynamicObject newEntry = entry.addNew();
			newEntry.set("entrycostcenter", row.getLong("costcenter"));
			newEntry.set("checkdetail", String.format(tip, row.getString("billno")));
			unConfirmCount++;
		}
		// 保存
		CheckResultInfo info = new CheckResultInfo();
		if (unConfirmCount == 0) {
			info.setResult(CalcReportResultEnum.CALCREPORT_PASS.getValue());
		} else {
			info.setResult(CalcReportResultEnum.CALCREPORT_NOPASS.getValue());
			info.setCheckdesc(String.format(ResManager.loadKDString("%s张单据没有确认，请检查。", "AbstractPctSingleCheckAction_4", "macc-pct", new Object[0]),
					unConfirmCount));
		}
		saveCheckResult(info);
		if (entry.size() > 0) {
			SaveServiceHelper.save(new DynamicObject[] { checkDetail });
		}
	}

	protected void saveCheckResult(CheckResultInfo info) {

		// Loads the report header from cache, using the check result id as its key, and appends
		// one entry for this check.
		DynamicObject checkResult = BusinessDataServiceHelper
				.loadSingleFromCache(getContext().getInputArgs().getCheckResultId(), "pct_calcreport");
		// 检查明细分录
		DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entrys.addNew();
		entry.set("id", this.globalId);
		// Sequence is the entry count after the add, so a report that already has 2 entries gives
		// this one seq 3.
		entry.set("seq", entrys.size());
		entry.set("item", getItemDesc());
		entry.set("cnsmtime", PctAlgoxTimeUtils.getMilliSecond(startRunDate, TimeServiceHelper.now()));
		entry.set("result", info.getResult());
		// One failing check marks the whole report as failed; a passing check never clears that
		// mark.
		if (CalcReportResultEnum.CALCREPORT_NOPASS.getValue().equals(info.getResult())) {
			checkResult.set("type", CalcReportResultEnum.CALCREPORT_FAIL.getValue());
		}
		if (info.getCheckdesc() != null) {
			// A description longer than 255 characters is cut to its first 252 characters; shorter
			// text is stored as it is.
			entry.set("checkdesc",
					info.getCheckdesc().length() > 255 ? info.getCheckdesc().substring(0, 252) : info.getCheckdesc());
		}
		SaveServiceHelper.save(new DynamicObject[] { checkResult });
	}

	/**
	 * Builds an unsaved detail record with the same id as the result entry, copying org, account,
	 * period and currency from the inputs and the calc date from the report header.
	 */
	protected DynamicObject initCheckDetail() {
		DynamicObject checkResult = BusinessDataServiceHelper
				.loadSingleFromCache(getContext().getInputArgs().getCheckResultId(), "pct_calcreport");
		DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("pct_calcreportdetail");
		checkDetail.set("id", globalId);
		checkDetail.set("org", getContext().getInputArgs().getOrgId());
		checkDetail.set("costaccount", getContext().getInputArgs().getCostAccountId());
		checkDetail.set("period", getContext().getInputArgs().getPeriodId());
		checkDetail.set("currency", getContext().getInputArgs().getCurrencyId());
		checkDetail.set("calcdate", checkResult.get("calcdate"));
		checkDetail.set("checkitemdesc", getItemDesc());
		return checkDetail;
	}

}
