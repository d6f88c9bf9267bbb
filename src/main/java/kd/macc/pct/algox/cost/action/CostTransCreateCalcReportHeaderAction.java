/*
 * Makes sure the run has a calculation report header and hands it to later steps through the
 * result manager. A nonzero incoming id is loaded first, and if a report is found it is reused and
 * nothing is saved. Otherwise a header is built and saved with the incoming id, or with a newly
 * generated id when none was given.
 */
package kd.macc.pct.algox.cost.action;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.algox.cost.report.CostTransCalcReportHeader;

/**
 * 初始化计算报告
 */
public class CostTransCreateCalcReportHeaderAction extends AbstractCostTransCalcAction {
    private static final Log logger = LogFactory.getLog(CostTransCreateCalcReportHeaderAction.class);
    @Override
    protected void doExecute() {
        IDataEntityType rptHeadType = CostTransCalcReportHeader.getDataEntityType();
        Long id = getContext().getInputArgs().getCalcReportId();
        logger.info(String.format("【创建项目成本结转计算报告】：开始, 已传入calcReportId: %s", id));
        // 当存在单据时
        if (id != null && Long.compare(0L, id.longValue()) != 0) {
            Object[] rptObjs = BusinessDataServiceHelper.load(new Object[] {id}, rptHeadType);
            if (rptObjs != null && rptObjs.length > 0) {
                CostTransCalcReportHeader calcRpt = (CostTransCalcReportHeader) rptObjs[0];
                // 赋值单据信息至结果管理器
                getResultManager().setCalcReport(calcRpt);
                logger.info("项目成本结转计算报告已存在，不需创建，退出");
                return;
            }
        } else {// 生成新的计算报告ID
            id = DBServiceHelper.genGlobalLongId();
        }

        // Reached both for a new id and for a given id with no stored report; in the latter case
        // the caller's id is kept.
        CostTransCalcReportHeader reportHeader = new CostTransCalcReportHeader();

        // 初始化单据头信息
        reportHeader.setId(id);
        // Holds the task type's numeric value as text.
        reportHeader.setBilltype(getContext().getTaskType().getValue() + "");// billtype
        reportHeader.setOrg(getContext().getInputArgs().getOrgId());// org
        reportHeader.setCostAccount(getContext().getInputArgs().getCostAccountId());// costaccount
        reportHeader.setPeriod(getContext().getInputArgs().getPeriodId());// period
        reportHeader.setExecutor(RequestContext.get().getCurrUserId());
        reportHeader.setCalcdate(TimeServiceHelper.now());
        reportHeader.setBillstatus("C");
        reportHeader.setProgress(0);
        reportHeader.setUsetime(0L);
        String checktypestr = "1";
        reportHeader.setType(checktypestr);
        reportHeader.setInstanceid(Instance.getInstanceId());
        reportHeader.setBillno(ID.genStringId());
        // 保存
        SaveServiceHelper.save(rptHeadType, new Object[] {reportHeader});

        // 赋值单据ID信息至inputArgs
        getContext().getInputArgs().setCalcReportId(id);
        // 赋值单据信息至结果管理器
        getResultManager().setCalcReport(reportHeader);
        logger.info(String.format("【创建项目成本结转计算报告】：结束。 calcReportId: %s", reportHeader.getId()));
    }

}
