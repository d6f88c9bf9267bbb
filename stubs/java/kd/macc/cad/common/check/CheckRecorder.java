// Stand-in for the shared cost library's check framework: writes each check item's result.
package kd.macc.cad.common.check;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One check item's result goes to two places:
 * <ul>
 * <li>the check report (context.getCheckResultId()) in the report entity that the check task of
 * the calc type names: a new entry with item, result ("5" passed, "6" failed at level "2", "7"
 * failed at another level), elapsed milliseconds and the check text; a failed item also gets a
 * detail record (the detail entity of the check task, id = the entry id) with one row per detail
 * result, or one row with the check text when the action gave none. A check task without a report
 * entity leaves the report to its caller.</li>
 * <li>the task record (context task id): its entry for this check item (detailconfig = item id),
 * if it has one, gets the status ("4" passed, "3" failed, "7" reminded), time and text.</li>
 * </ul>
 */
final class CheckRecorder {

    static final String RESULT_PASS = "5";
    static final String RESULT_NOPASS = "6";
    static final String RESULT_TIP = "7";
    private static final int DESC_LEN = 255;

    private CheckRecorder() {
    }

    static synchronized void record(CalcCheckContext context, SingleCalcCheckContext single, long elapsedMillis) {
        String result = single.isPass() ? RESULT_PASS
                : AbstractSingleCalcCheckAction.LEVEL_NO_PASS.equals(single.getCheckLevel()) ? RESULT_NOPASS : RESULT_TIP;
        String text = single.isPass() ? null : single.getCheckResult();
        DynamicObject checkTask = CalcCheckHelper.loadCheckTask(context.getTaskType(), context.getAppNum());
        if (checkTask != null && notEmpty(context.getCheckResultId())) {
            writeReport(context, single, checkTask, result, text, elapsedMillis);
        }
        if (notEmpty(context.getTaskId()) && single.getItemId() != null) {
            writeTaskRecord(context.getTaskId(), single.getItemId(), result, text, elapsedMillis);
        }
    }

    private static void writeReport(CalcCheckContext context, SingleCalcCheckContext single, DynamicObject checkTask,
            String result, String text, long elapsedMillis) {
        String reportEntity = checkTask.getString("reportentity");
        if (reportEntity == null || reportEntity.trim().isEmpty()) {
            return;
        }
        DynamicObject report = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), reportEntity);
        if (report == null) {
            return;
        }
        DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entries.addNew();
        long entryId = DBServiceHelper.genGlobalLongId();
        entry.set("id", entryId);
        entry.set("seq", entries.size());
        entry.set("item", single.getItemName());
        entry.set("result", result);
        entry.set("cnsmtime", String.valueOf(Math.max(1L, elapsedMillis)));
        if (text != null) {
            entry.set("checkdesc", text.length() > DESC_LEN ? text.substring(0, DESC_LEN) : text);
            entry.set("bigtext_tag", text);
        }
        String detailEntity = checkTask.getString("detailentity");
        boolean withDetail = !single.isPass() && detailEntity != null && !detailEntity.trim().isEmpty();
        if (withDetail) {
            entry.set("subnextentity", detailEntity);
            entry.set("subparam", String.valueOf(entryId));
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
        if (withDetail) {
            writeDetail(context, single, detailEntity, entryId, text, report);
        }
    }

    private static void writeDetail(CalcCheckContext context, SingleCalcCheckContext single, String detailEntity,
            long entryId, String text, DynamicObject report) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(detailEntity);
        detail.set("id", entryId);
        detail.set("org", context.getOrgId());
        detail.set("costaccount", context.getCostAccountId());
        detail.set("period", context.getPeriodId());
        detail.set("calcdate", report.get("calcdate"));
        detail.set("checkitemdesc", single.getItemName());
        DynamicObjectCollection rows = detail.getDynamicObjectCollection("entryentity");
        List<CalcCheckDetailResultInfo> details = single.getCheckDetailResult();
        if (details.isEmpty()) {
            rows.addNew().set("checkdetail", cut(text));
        }
        for (CalcCheckDetailResultInfo info : details) {
            DynamicObject row = rows.addNew();
            row.set("checkdetail", cut(info.getCheckDetailResult()));
            if (info.getCostCenter() != null) {
                row.set("entrycostcenter", info.getCostCenter());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }

    private static void writeTaskRecord(Long taskRecordId, Long itemId, String result, String text, long elapsedMillis) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        if (record == null) {
            return;
        }
        String status = RESULT_PASS.equals(result) ? "4" : RESULT_NOPASS.equals(result) ? "3" : "7";
        boolean found = false;
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            if (itemId.equals(entry.getLong("detailconfig"))) {
                found = true;
                if (entry.getDate("substarttime") == null) {
                    entry.set("substarttime", new Date(System.currentTimeMillis() - elapsedMillis));
                }
                entry.set("substatus", status);
                entry.set("subtime", Math.max(1L, elapsedMillis));
                if (text != null) {
                    entry.set("detail", cut(text));
                }
            }
        }
        if (found) {
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    private static String cut(String text) {
        return text == null || text.length() <= DESC_LEN ? text : text.substring(0, DESC_LEN);
    }

    private static boolean notEmpty(Long id) {
        return id != null && id != 0L;
    }
}
