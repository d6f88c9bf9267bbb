/*
 * Runs the period-end legality check for project fee transfer as a settlement step and turns its
 * outcome into a settlement result. doExecute builds calculation arguments from the task context
 * and registers a check task record for the check items of the terminal calculation type. It then
 * stores that record id in the arguments and hands them to
 * PctCostCalcEngine.actPeriodEndCalcCheck. buildSettleResult maps the engine's outcome to a fail
 * or warning status and attaches jump pages: the check report when one was produced, then the
 * wizard page from getSourcePageParam.
 */
package kd.macc.pct.business.settle.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.settle.AbstractSettleTask;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.calc.PctCostCalcArgs;
import kd.macc.pct.algox.calc.PctCostCalcEngine;
import kd.macc.pct.algox.calc.PctCostCalcResult;
import kd.macc.pct.common.EntityConstants;

/**
 * 项目费用结转合法性检查结算任务
 */
public class PctFeeTransCheckTask extends AbstractSettleTask {

    private static final String ENTITY = "pct_feetranswizards";
    /**
     * Used both to look up the check item ids and as the type of the task record created for them.
     */
    private static final String CHECK_CAL_TYPE = "pct_terminalcalwizards";

    /**
     * 执行校验
     */
    @Override
    public CalcSettleResult doExecute() {
        String appnum = this.context.getAppnum();
        // 参数
        PctCostCalcArgs args = buildArgs();

        // 创建校验任务记录
        List<Long> checkItemIds = CalcSettleHelper.getCheckitemIds(CHECK_CAL_TYPE, appnum);
        String checkTaskName = ResManager.loadKDString("项目费用结转合法性检查", "PctFeeTransCheckTask_0", "macc-pct");
        // The record is created before the engine runs because the engine receives its id through
        // the arguments.
        Long taskRecordId = CalcCheckHelper.initTaskRecord(checkTaskName, new ArrayList<>(checkItemIds),
                CHECK_CAL_TYPE, appnum);

        args.setTaskRecordId(taskRecordId);

        // 调用统一入口执行
        PctCostCalcEngine engine = new PctCostCalcEngine();
        PctCostCalcResult calcResult = engine.actPeriodEndCalcCheck(args);

        // 封装结算结果
        return buildSettleResult(calcResult);
    }

    /**
     * 构建入参
     */
    private PctCostCalcArgs buildArgs() {
        PctCostCalcArgs args = new PctCostCalcArgs();
        args.setOrgId(this.context.getOrgId());
        args.setCostAccountId(this.context.getCostaccountId());
        args.setPeriodId(this.context.getPeriodId());
        args.setStartDate(this.context.getStartDate());
        args.setEndDate(this.context.getEndDate());
        // The JSON snapshot is taken here, before doExecute assigns the task record id, so that id
        // is set on the arguments only after serialization.
        args.setSrcCalcJsonStr(PctCostCalcArgs.toJSONString(args));
        return args;
    }

    /**
     * 构造结算结果
     */
    private CalcSettleResult buildSettleResult(PctCostCalcResult calcResult) {
        CalcSettleResult result = new CalcSettleResult();
        // If the engine returned nothing, calcStatus is null and isFail is false, so no status is
        // set and no report page is added.
        String calcStatus = (calcResult != null) ? calcResult.getCalcStatus() : null;

        // 设置结算任务状态
        boolean isFail = (calcResult != null && !calcResult.isAllSuccess())
                || "3".equals(calcStatus);
        // Failure wins over warning: a result with failed items and status "7" still fails, and
        // status "3" fails even when every item succeeded.
        if (isFail) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
        } else if ("7".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_WARN.getValue());
        }

        // 如果存在检查报告ID，返回至结算结果中
        if (calcResult != null && !CadEmptyUtils.isEmpty(calcResult.getCheckResultId())) {
            // The report page is placed first in the jump list, and the wizard page is appended
            // after it whatever the status.
            SettleJumpPage checkReportPage = new SettleJumpPage();
            checkReportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            checkReportPage.setName(ResManager.loadKDString("合法性检查报告", "PctFeeTransCheckTask_1", "macc-pct"));
            checkReportPage.setSourcepage(EntityConstants.ENTITY_PCT_CALCREPORT);
            checkReportPage.getParam().put("id", calcResult.getCheckResultId());
            result.getJumpPages().add(checkReportPage);
        }

        // 添加项目费用结转源页面参数
        result.getJumpPages().addAll(this.getSourcePageParam());
        return result;
    }

    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("项目费用结转向导", "PctFeeTransCheckTask_2", "macc-pct"));
        page.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        page.setSourcepage(ENTITY);
        Map<String, Object> param = new HashMap<>(4);
        param.put("org", this.context.getOrgId());
        param.put("costaccount", this.context.getCostaccountId());
        page.setParam(param);
        // Returns one immutable page that opens the fee transfer wizard form for the context's org
        // and cost account, so a caller that needs to add pages must copy it, as buildSettleResult
        // does with addAll.
        return Collections.singletonList(page);
    }
}
