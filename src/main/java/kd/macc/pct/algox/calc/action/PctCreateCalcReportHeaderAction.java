/*
 * Makes sure a calculation report header exists before calculation. A non-zero id that loads an
 * existing report is reused as is. Otherwise a new header is filled from the input arguments,
 * numbered by the pct_calcreport code rule and saved. Either way, the report is handed to the
 * result manager.
 */
package kd.macc.pct.algox.calc.action;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.algox.calc.PctCalcReportHeader;

/**
 * <h1>项目费用结转计算：创建项目费用结转计算报告单据头</h1>
 */
public class PctCreateCalcReportHeaderAction extends AbstractPctCalcAction{

    private static final Log logger = LogFactory.getLog(PctCreateCalcReportHeaderAction.class);

    @Override
    protected void doExecute() {
        IDataEntityType rptHeadType = PctCalcReportHeader.getDataEntityType();
        Long id = this.getContext().getInputArgs().getCalcReportId();
        logger.info(String.format("【创建项目费用结转计算报告】：开始, 已传入pctCalcReportId: %s", id));
        // Long.compare returns 0 only for equal values, so a null id or an id of 0 gets a freshly
        // generated id; a non-zero id that loads nothing is kept for the new report.
        if (id == null || 0l == Long.compare(0, id)) {
            id = DBServiceHelper.genGlobalLongId();
        } else {
            Object[] rptObjs = BusinessDataServiceHelper.load(new Object[]{id}, rptHeadType);
            if (rptObjs != null && rptObjs.length > 0) {
                // 若费用结转计算报告已存在，不需创建，退出
                PctCalcReportHeader calcRpt = ((PctCalcReportHeader) rptObjs[0]);
                // The existing report is reused without saving, and the input calcReportId already
                // holds its id.
                this.getResultManager().setCalcReport(calcRpt);
                logger.info("项目费用结转计算报告已存在，不需创建，退出");
                return;
            }
        }

        PctCalcReportHeader reportHeader = new PctCalcReportHeader();
        reportHeader.setId(id);
        reportHeader.setBilltype(this.getContext().getTaskType().getValue() + "");
        reportHeader.setOrg(this.getContext().getInputArgs().getOrgId());
        reportHeader.setCostAccount(this.getContext().getInputArgs().getCostAccountId());
        reportHeader.setPeriod(this.getContext().getInputArgs().getPeriodId());
        reportHeader.setExecutor(RequestContext.get().getCurrUserId());
        reportHeader.setCalcdate(TimeServiceHelper.now());
        reportHeader.setBillstatus("C");
        reportHeader.setProgress(0);
        reportHeader.setUsetime(0L);
        reportHeader.setType("1"); //正式计算
        reportHeader.setInstanceid(Instance.getInstanceId());
        // Requests one number for a blank pct_calcreport object; if none comes back, the bill
        // number stays unset.
        String[] numberArr = CodeRuleServiceHelper.getBatchNumber("pct_calcreport",
                BusinessDataServiceHelper.newDynamicObject("pct_calcreport"), "", 1);
        if (numberArr.length > 0) {
            reportHeader.setBillno(numberArr[0]);
        }
        SaveServiceHelper.save(rptHeadType, new Object[]{reportHeader});
        // Stored only after the save, so later steps read the id of a report that already exists.
        this.getContext().getInputArgs().setCalcReportId(id);
        this.getResultManager().setCalcReport(reportHeader);

        logger.info(String.format("【创建项目费用结转计算报告】：结束。 actCalcReportId: %s", reportHeader.getId()));
    }

}
