/*
 * Runs the enabled close-account check items one after another and records them in a
 * pct_closereport report. executeChecks first creates the report header in the executing state
 * through initCalcReport and stores its id on the context. It then loads the check actions, writes
 * one entry per action through writeCheckResultEntry, and finally sets the overall status through
 * updateReportStatus. If the header cannot be created, the report id is 0 and both writers do
 * nothing, yet the checks still run and their results are still returned. buildCalcCheckContext
 * prepares the context that callers pass in, and CheckResult carries each item's outcome between
 * these steps.
 */
package kd.macc.pct.formplugin.closeaccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 结账检查执行器 执行检查项并将检查结果写入
 * pct_closereport报告分录
 */
public class PctCloseAccountCheckExecutor {

    private static final Log logger = LogFactory.getLog(PctCloseAccountCheckExecutor.class);

    // 任务类型 - 结账检查
    private static final String CALC_TYPE = "pct_closeaccount";

    // 报告分录实体标识
    private static final String REPORT_ENTITY = "pct_closereport";

    /**
     * 执行结账检查
     *
     * @param context            检查上下文
     * @param enabledCheckItemIds 启用的检查项ID列表
     * @param appNum              检查项所属的appNum
     * @return 各检查项的执行结果列表
     */
    public static List<CheckResult> executeChecks(CalcCheckContext context,
                                                   List<Long> enabledCheckItemIds,
                                                   String appNum) {
        // With no item ids, nothing is run and no report is created; the caller gets an immutable
        // empty list.
        if (enabledCheckItemIds == null || enabledCheckItemIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<CheckResult> results = new ArrayList<>(enabledCheckItemIds.size());

        // 初始化检查报告
        Long reportId = initCalcReport(context);
        // The report id is placed on the context before the actions are built and run; it is 0 if
        // creating the header failed.
        context.setCheckResultId(reportId);

        // 获取检查Action列表
        List<AbstractCalcCheckAction> actions;
        try {
            actions = CalcCheckHelper.getCheckActionList(context, enabledCheckItemIds, CALC_TYPE, appNum);
        } catch (Exception e) {
            logger.error("加载检查项Action列表失败", e);
            // A failure to load the actions becomes a single error-level result with no item name;
            // it is written as one failed entry, and the report is closed as abnormal.
            CheckResult errorResult = new CheckResult();
            errorResult.setPassed(false);
            errorResult.setLevel("2");
            errorResult.setMessage(
                    ResManager.loadKDString("加载检查项失败：", "PctCloseAccountCheckExecutor_0", "macc-pct", new Object[0])
                            + e.getMessage());
            results.add(errorResult);
            writeCheckResultEntry(reportId, errorResult, TimeServiceHelper.now());
            updateReportStatus(reportId, results);
            return results;
        }

        // With no actions the report is still finished, and because the result list is empty,
        // updateReportStatus marks it successful at 100 percent.
        if (actions == null || actions.isEmpty()) {
            updateReportStatus(reportId, results);
            return results;
        }

        // 依次执行每个检查项
        for (AbstractCalcCheckAction action : actions) {
            // A fresh result starts as passed; if the action is not a single-check action none of
            // its fields are filled, so it counts as passed with a null name and level.
            CheckResult result = new CheckResult();
            // The start time is taken per item, so each entry's elapsed time covers this action
            // plus the report reload done inside writeCheckResultEntry.
            Date startTime = TimeServiceHelper.now();

            try {
                // 执行检查
                action.execute();

                // 获取检查上下文
                if (action instanceof AbstractSingleCalcCheckAction) {
                    AbstractSingleCalcCheckAction singleAction = (AbstractSingleCalcCheckAction) action;
                    SingleCalcCheckContext singleCtx = singleAction.getSingleCheckContext();

                    // The outcome is read from the action's single-check context after execute
                    // returns; the level string later decides whether a failure counts as an error
                    // ("2") or as a warning.
                    result.setPassed(singleCtx.isPass());
                    result.setLevel(singleCtx.getCheckLevel());
                    result.setItemName(singleCtx.getItemName());
                    result.setItemId(singleCtx.getItemId());
                    result.setMessage(singleCtx.getCheckResult());
                    result.setDetailResults(singleCtx.getCheckDetailResult());
                }
            } catch (Exception e) {
                // Any exception becomes a failed error-level result, so one broken item neither
                // stops the later items nor goes missing from the report; the name still comes
                // from the action's context when it has one.
                logger.error("执行检查项异常", e);
                result.setPassed(false);
                result.setLevel("2");
                result.setItemName(getItemNameFromAction(action));
                result.setMessage(
                        ResManager.loadKDString("检查项执行异常：", "PctCloseAccountCheckExecutor_1", "macc-pct", new Object[0])
                                + e.getMessage());
            }

            // Results are written one by one, each with its own load and save of the report; a
            // failed write is only logged, and the remaining items are still run and written.
            results.add(result);
            // 写入每条检查分录到报告
            writeCheckResultEntry(reportId, result, startTime);
        }

        // 更新报告状态
        updateReportStatus(reportId, results);

        return results;
    }

    /**
     * 初始化检查报告 创建 pct_closereport主记录，流程状态为执行中
     *
     * @param context 检查上下文
     * @return 报告ID
     */
    private static Long initCalcReport(CalcCheckContext context) {
        // The header is saved with a pre-generated id, so the id is known without reading it back.
        // Type "2" with progress 0 holds until updateReportStatus sets the final type and 100. Any
        // failure is logged and 0 is returned, which the writers treat as having no report.
        try {
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY);
            Long reportId = DBServiceHelper.genGlobalLongId();
            report.set("id", reportId);

            // 单据类型
            report.set("billtype", "1");

            // 计算日期
            report.set("calcdate", TimeServiceHelper.now());

            // 耗时设为0
            report.set("usetime", 0L);

            // 流程状态-执行中
            report.set("type", "2");

            // 进度0
            report.set("progress", 0);

            // 执行人
            report.set("executor", RequestContext.get().getUserId());

            // 主字段填值
            report.set("org", context.getOrgId());
            report.set("costaccount", context.getCostAccountId());
            report.set("period", context.getPeriodId());

            SaveServiceHelper.save(new DynamicObject[] { report });
            return reportId;
        } catch (Exception e) {
            logger.error("创建检查报告失败", e);
            return 0L;
        }
    }

    /**
     * 写入单条检查结果到报告分录
     * 设置 subnextentity/subparam/bigtext_tag三个核心字段
     *
     * @param reportId  报告ID
     * @param result    检查结果
     * @param startTime 开始时间
     */
    private static void writeCheckResultEntry(Long reportId, CheckResult result, Date startTime) {
        // Without a report (null, or the 0 left by a failed header save) nothing is recorded, but
        // the caller still keeps the result.
        if (reportId == null || reportId == 0L) {
            return;
        }

        try {
            // The report is reloaded from storage on every call, so the entries added by earlier
            // calls are already in the collection and seq keeps counting from them.
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, REPORT_ENTITY);
            if (report == null) {
                return;
            }

            DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entries.addNew();

            // 分录ID（用于挂接明细）
            Long entryId = DBServiceHelper.genGlobalLongId();
            // The generated entry id is also stored as subparam on failed entries, which links the
            // entry to its pct_calcreportdetail rows.
            entry.set("id", entryId);

            // 序号
            entry.set("seq", entries.size());

            // 检查项名称
            entry.set("item", result.getItemName());

            // 耗时（毫秒）
            long elapsed = TimeServiceHelper.now().getTime() - startTime.getTime();
            // Elapsed milliseconds are stored as text, and 0 is raised to 1, so an item that
            // finished within the same millisecond shows 1 rather than 0.
            entry.set("cnsmtime", String.valueOf(elapsed == 0 ? 1 : elapsed));

            // Passed entries get result "5" and nothing else; only failures carry a description,
            // big text and a detail link. Level "2" gives "6", and any other level, null included,
            // gives "7".
            if (result.isPassed()) {
                // 检查通过
                entry.set("result", "5"); // 成功
            } else {
                // 检查不通过，根据级别设置结果
                if ("2".equals(result.getLevel())) {
                    entry.set("result", "6"); // 失败
                } else {
                    entry.set("result", "7"); // 警告
                }

                // 检查描述
                String desc = result.getMessage();
                // The description column holds at most 255 characters: a 300-character message is
                // cut to its first 255, while the full text still goes into bigtext_tag.
                entry.set("checkdesc", desc != null && desc.length() > 255 ? desc.substring(0, 255) : desc);

                // 大文本
                String bigtext = buildBigtext(desc, result.getDetailResults());
                entry.set("bigtext_tag", bigtext);

                // 挂接明细子实体
                entry.set("subnextentity", "pct_calcreportdetail");
                entry.set("subparam", String.valueOf(entryId));
            }

            // Saving the whole reloaded report persists the new entry; errors are only logged, so
            // a failed write leaves that item out of the report while the run goes on.
            SaveServiceHelper.save(new DynamicObject[] { report });
        } catch (Exception e) {
            logger.error("写入检查报告分录失败", e);
        }
    }

    /**
     * 构建大文本内容
     *
     * @param desc          检查描述
     * @param detailResults 检查详情结果列表
     * @return 大文本内容
     */
    private static String buildBigtext(String desc, List<CalcCheckDetailResultInfo> detailResults) {
        // Joins the message and each non-empty detail text, one per line. A message "M" with
        // details "a", null and "b" gives "M\na\nb\n"; with no message and no details the result
        // is an empty string.
        StringBuilder sb = new StringBuilder();

        if (desc != null) {
            sb.append(desc);
        }

        if (detailResults != null && !detailResults.isEmpty()) {
            sb.append("\n");
            for (CalcCheckDetailResultInfo detail : detailResults) {
                String detailText = detail.getCheckDetailResult();
                if (detailText != null && !detailText.isEmpty()) {
                    sb.append(detailText).append("\n");
                }
            }
        }

        return sb.toString();
    }

    /**
     * 更新报告状态
     *
     * @param reportId 报告ID
     * @param results  检查结果列表
     */
    private static void updateReportStatus(Long reportId, List<CheckResult> results) {
        // This is the same guard as in the entry writer: without a report id there is nothing to
        // update.
        if (reportId == null || reportId == 0L) {
            return;
        }

        try {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, REPORT_ENTITY);
            if (report == null) {
                return;
            }

            // 判断总体结果：有错误显示异常(3)，有警告显示有警告(5)，全部通过显示成功(4)
            boolean hasError = false;
            boolean hasWarn = false;
            for (CheckResult r : results) {
                if (!r.isPassed()) {
                    if ("2".equals(r.getLevel())) {
                        hasError = true;
                    } else {
                        hasWarn = true;
                    }
                }
            }

            if (hasError) {
                report.set("type", "3"); // 异常
            } else if (hasWarn) {
                report.set("type", "5"); // 有警告
            } else {
                report.set("type", "4"); // 成功
            }

            // 进度100%
            report.set("progress", 100);

            // Progress is set to 100 in every outcome, including the load-failure and no-action
            // paths of executeChecks.
            SaveServiceHelper.save(new DynamicObject[] { report });
        } catch (Exception e) {
            logger.error("更新检查报告状态失败", e);
        }
    }

    /**
     * 从Action获取检查项名称
     */
    private static String getItemNameFromAction(AbstractCalcCheckAction action) {
        // Used on the exception path. It returns an empty string rather than null when the action
        // has no single-check context, so the entry's item column is left blank.
        if (action instanceof AbstractSingleCalcCheckAction) {
            SingleCalcCheckContext ctx = ((AbstractSingleCalcCheckAction) action).getSingleCheckContext();
            return ctx != null ? ctx.getItemName() : "";
        }
        return "";
    }

    /**
     * 构建检查上下文
     *
     * @param orgId         核算组织ID
     * @param costAccountId 核算体系ID
     * @param periodId      会计期间ID
     * @param appNum        检查项所属的appNum
     * @return 检查上下文
     */
    public static CalcCheckContext buildCalcCheckContext(Long orgId, Long costAccountId, Long periodId, String appNum) {
        // The check mode and task type are fixed here; the same CALC_TYPE is used when
        // executeChecks loads the actions.
        CalcCheckContext context = new CalcCheckContext();
        context.setOrgId(orgId);
        context.setCostAccountId(costAccountId);
        context.setPeriodId(periodId);
        context.setCheckMode(1);
        context.setAppNum(appNum);
        context.setTaskType(CALC_TYPE);

        // 获取会计期间的开始和结束日期
        Date[] periodStartAndEndTime = PeriodHelper.getPeriodStartAndEndTime(periodId);
        // If PeriodHelper returns null, the period start and end dates stay unset; otherwise
        // element 0 becomes the start and element 1 the end.
        if (periodStartAndEndTime != null) {
            context.setPeriodStartDate(periodStartAndEndTime[0]);
            context.setPeriodEndDate(periodStartAndEndTime[1]);
        }

        return context;
    }

    /**
     * 检查结果数据结构
     */
    public static class CheckResult {
        /**
         * Defaults to passed, so a result is a failure only when something explicitly sets it to
         * false.
         */
        private boolean passed = true;
        private String level;
        private String itemName;
        private Long itemId;
        private String message;
        private String suggest;
        private List<CalcCheckDetailResultInfo> detailResults;

        public boolean isPassed() {
            return passed;
        }

        public void setPassed(boolean passed) {
            this.passed = passed;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public Long getItemId() {
            return itemId;
        }

        public void setItemId(Long itemId) {
            this.itemId = itemId;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getSuggest() {
            return suggest;
        }

        public void setSuggest(String suggest) {
            this.suggest = suggest;
        }

        public List<CalcCheckDetailResultInfo> getDetailResults() {
            return detailResults;
        }

        public void setDetailResults(List<CalcCheckDetailResultInfo> detailResults) {
            this.detailResults = detailResults;
        }
    }
}
