/*
 * Runs the legality check for the project cost carry-over. It builds and validates arguments
 * through the parent class and looks up the check items configured for pct_costranswizards and the
 * current app. It then opens a check task record with those items and runs
 * CostTransCalcEngine.actCostTransCheck. Unlike the calculation task, it takes no mutex and
 * creates no report row. buildSettleResult maps the engine result to a status and jump pages,
 * always ending with the wizard page from getSourcePageParam.
 */
package kd.macc.pct.business.settle.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.settle.common.CalcSettleEnum;
import kd.macc.cad.business.settle.common.CalcSettleHelper;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.algox.cost.CostTransCalcArgs;
import kd.macc.pct.algox.cost.CostTransCalcEngine;
import kd.macc.pct.algox.cost.CostTransCalcResult;

/**
 * 项目成本结转合法性检查任务
 */
public class PctCostTransCheckTask extends AbstractPctCostTransTask {

    @Override
    protected String getTaskDisplayName() {
        return ResManager.loadKDString("项目成本结转合法性检查", "PctCostTransCheckTask_0", "macc-pct");
    }

    public CalcSettleResult doExecute() {
        // The app number scopes both the check item lookup and the task record that is created
        // below.
        String appnum = context.getAppnum();

        // 1. 构建参数并校验
        CostTransCalcArgs args = buildArgs();
        String validateErr = validateArgs(args);
        // A validation message ends the run before any task record is created.
        if (StringUtils.isNotEmpty(validateErr)) {
            return buildValidateFailResult(validateErr);
        }

        // 2. 查询检查项并初始化任务记录
        List<Long> checkItemIds = CalcSettleHelper.getCheckitemIds(
                "pct_costranswizards", appnum);
        String checkTaskName = ResManager.loadKDString("项目成本结转合法性检查",
                "PctCostTransCheckTask_0", "macc-pct");
        // The check item ids are passed as a new ArrayList copy of the list returned by the
        // lookup.
        Long taskRecordId = CalcCheckHelper.initTaskRecord(checkTaskName,
                new ArrayList<>(checkItemIds), "pct_costranswizards", appnum);
        // The task record id must be on args before the engine runs so the check results are
        // attached to that record.
        args.setTaskRecordId(taskRecordId);

        // 3. 算法执行
        CostTransCalcEngine engine = new CostTransCalcEngine();
        CostTransCalcResult calcResult = engine.actCostTransCheck(args);

        // 4. 返回结果
        return buildSettleResult(calcResult);
    }

    /**
     * 根据执行结果构建任务返回
     */
    private CalcSettleResult buildSettleResult(CostTransCalcResult calcResult) {
        CalcSettleResult result = new CalcSettleResult();
        String calcStatus = calcResult != null ? calcResult.getCalcStatus() : null;
        // The mapping matches the cost task: a null result leaves the default status, "3" or a
        // partial success means failure, and "7" means warning only when nothing failed.
        boolean isFail = (calcResult != null && !calcResult.isAllSuccess())
                || "3".equals(calcStatus);
        if (isFail) {
            result.setStatus(CalcSettleEnum.SETTLESUB_FAIL.getValue());
            if (calcResult != null && StringUtils.isNotEmpty(calcResult.getErrorMsg())) {
                result.setRemark(calcResult.getErrorMsg());
            }
        } else if ("7".equals(calcStatus)) {
            result.setStatus(CalcSettleEnum.SETTLESUB_WARN.getValue());
        }

        // 结算跳转页：检查报告（仅当存在时添加）+ 始终添加源数据跳转页
        if (calcResult != null && !CadEmptyUtils.isEmpty(calcResult.getCheckResultId())) {
            SettleJumpPage checkReportPage = new SettleJumpPage();
            checkReportPage.setOpenType(CalcSettleEnum.OPTYPE_BILL.getValue());
            checkReportPage.setName(ResManager.loadKDString("合法性检查报告",
                    "PctCostTransCheckTask_1", "macc-pct"));
            checkReportPage.setSourcepage("pct_costreport");
            checkReportPage.getParam().put("id", calcResult.getCheckResultId());
            result.getJumpPages().add(checkReportPage);
        }
        // 始终添加源数据跳转页（向导表单）
        result.getJumpPages().addAll(getSourcePageParam());
        return result;
    }

    /**
     * 获取源页跳转信息
     */
    @Override
    public List<SettleJumpPage> getSourcePageParam() {
        // The single wizard page goes into an immutable singleton list; buildSettleResult copies
        // it in with addAll rather than changing it.
        SettleJumpPage page = new SettleJumpPage();
        page.setName(ResManager.loadKDString("项目成本结转向导",
                "PctCostTransCheckTask_2", "macc-pct"));
        page.setOpenType(CalcSettleEnum.OPTYPE_FORM.getValue());
        page.setSourcepage("pct_costranswizards");
        Map<String, Object> param = new HashMap<>(4);
        param.put("orgId", context.getOrgId());
        page.setParam(param);
        return Collections.singletonList(page);
    }

}
