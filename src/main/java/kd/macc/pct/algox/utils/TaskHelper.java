/*
 * Keeps "sca_taskrecord" rows that track one run of a configured task. The startTask variants
 * create a record from a "sca_taskconfig" row, copying its entry rows as sub-task lines, then open
 * a floating running form that receives the new record id as a custom parameter. While the run
 * proceeds, callers move progress, elapsed time, status, per-line status and paging parameters
 * through the update methods. Each of those loads the record, edits fields in memory and saves it
 * back. Several of them find the record through getLastTaskRecordId, which picks the newest
 * started run for a config and executor, so creation must come before those updates.
 */
package kd.macc.pct.algox.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sf.json.JSONObject;

public class TaskHelper {

    // 计算任务ID
    public  static final Long ACT_PDEND_TASKID = 962097724725951488L;
    public  static final Long ACT_PDEND_CHECKID = 955035170900092928L;


    /**
     *  更新记录
     * @param lastRecordId
     * @param mProgess
     *
     */
    public static void updateTaskRecord(Long lastRecordId, int mProgess, String status) {
        // Loads only the fields this update touches plus starttime, which the elapsed time needs;
        // an id with no row yields null and the call does nothing.
        DynamicObject record =loadTaskRecord(lastRecordId,"id,progress,time,starttime,status");
        if(record == null){
            return;
        }
        updateTaskProgress(record,mProgess);

        updateTaskTime(record);

        record.set("status", status);
        SaveServiceHelper.update(record);
    }
    private static   void updateTaskProgress(DynamicObject record , int mProgess){
        // mProgess is a step added to the stored progress, not a new value; e.g. stored 90 plus a
        // step of 25 gives 115, which Math.min caps to 100.
        long totalProgress = record.getLong("progress") + mProgess;
        record.set("progress", Math.min(totalProgress,100));
    }

    private static void updateTaskTime(DynamicObject record) {
        // Elapsed time is recomputed from starttime to now on each call rather than accumulated,
        // so it tracks wall-clock time since the run began.
        record.set("time", PctAlgoxTimeUtils.getSecond(record.getDate("starttime"), new Date()));
    }

    private static DynamicObject loadTaskRecord(Long recordId,String fields ){
        QFilter filter = new QFilter("id","=",recordId);
        // Single-row lookup by primary key used by updateTaskRecord.
        return BusinessDataServiceHelper.loadSingle("sca_taskrecord", fields, new QFilter[]{filter});
    }

    /**
     *  更新子任务记录
     * @param lastRecordId
     * @param taskDetailId
     *
     */
    public static void updateTaskRecordDetail(Long lastRecordId, Long taskDetailId, String status) {
        QFilter filter = new QFilter("id", "=",lastRecordId);
        // Loads the header plus the entry fields of each sub-task line; lines are matched by
        // detailconfig, the config entry id copied in by initTaskRecord.
        DynamicObject record =  BusinessDataServiceHelper.loadSingle("sca_taskrecord", "id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime", new QFilter[]{filter});
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            // Lines whose detailconfig differs are left untouched; every matching line is updated,
            // not just the first.
            if (taskDetailId.compareTo(entry.getLong("detailconfig")) != 0)
                continue;
            entry.set("substatus", status);
            // A line's start time is stamped only the first time it reaches status "2", so later
            // "2" updates keep the original stamp, and the first line keeps the stamp set at
            // creation.
            if ("2".equals(status) && entry.getDate("substarttime") == null) {
                entry.set("substarttime", new Date());
            }
            // On status "4" the line's duration is taken in milliseconds from substarttime, unlike
            // the header's time field, which is set through getSecond.
            if ("4".equals(status))
                entry.set("subtime", PctAlgoxTimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date()));
        }
        SaveServiceHelper.update(record);
    }


    /**
     * 更新子任务请求参数
     * @param taskConfigId
     * @param taskConfigDetailId
     * @param detail
     * @param nextPagePara
     *
     */
    public static void updateTaskRecordDetailPara(Long taskConfigId, Long taskConfigDetailId, String detail, String nextPagePara, Long executor) {
        // The record is not passed in; it is resolved as the latest started run for this config
        // and executor, so this must be called after initTaskRecord for that user, and with no
        // such run the id 0 is used.
        Long lastRecordId = getLastTaskRecordId(taskConfigId,executor);
        QFilter filter = new QFilter("id", "=",lastRecordId);
        DynamicObject record =  BusinessDataServiceHelper.loadSingle("sca_taskrecord", "id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subparam", new QFilter[]{filter});
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            if (taskConfigDetailId.compareTo(entry.getLong("detailconfig")) != 0) {
                continue;
            }
            // Overwrites the paging parameter and detail text on each matching line; this is the
            // per-line parameter, separate from the header's nextpagepara.
            entry.set("subparam", nextPagePara);
            entry.set("detail", detail);
        }
        SaveServiceHelper.update(record);
    }

    /**
     * 更新子错误状态
     * @param taskConfigId
     * @param erro
     *
     */
    public static void writeErroToDetailTask(Long taskConfigId, Exception erro,Long executor){
        // Nothing is written when there is no exception or no stack frame to record.
        if(erro == null || erro.getStackTrace() == null || erro.getStackTrace().length < 1){
            return;
        }
        StringBuilder erroStr = new StringBuilder();
        // The first line is the cause, which appends as "null" when the exception has none,
        // followed by one line per stack frame.
        erroStr.append(erro.getCause()).append('\n');

        for(StackTraceElement traceElement:erro.getStackTrace()){
            erroStr.append(traceElement).append('\n');
        }

        Long lastRecordId = getLastTaskRecordId(taskConfigId,executor);
        QFilter filter = new QFilter("id", "=",lastRecordId);

        DynamicObject record =  BusinessDataServiceHelper.loadSingle("sca_taskrecord",
                "id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail," +
                        "entryentity.subparam,entryentity.substatus substatus", new QFilter[]{filter});
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        // Every line currently in status "2" is switched to "3" and gets the text, whichever
        // sub-task threw.
        for (DynamicObject entry : entrys) {
            if ("2".equals(entry.getString("substatus"))){
                entry.set("substatus", "3");
                // The text is cut to its first 255 characters; e.g. a 900-character trace keeps
                // characters 0 to 254.
                entry.set("detail", erroStr.length() > 255 ? erroStr.substring(0,255) : erroStr.toString());
            }
        }
        SaveServiceHelper.update(record);
    }

    /**
     * 获取最近一次任务id
     *
     */
    public static Long getLastTaskRecordId(Long taskConfigId, Long executor){
        QFilter filter = new QFilter("taskconfig", "=", taskConfigId);
        filter.and(new QFilter("executor", "=", executor));
        filter.and(QFilter.isNotNull("starttime"));
        // Sorting by starttime descending makes index 0 the newest run, and rows without a start
        // time are excluded; with no match the result is 0L.
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id",new QFilter[]{filter}, "starttime desc");
        return PctAlgoxEmptyOrZeroUtils.isEmpty(records) ? 0l : records[0].getLong("id");
    }

    /**
     * 获取最近一次任务记录
     *
     */
    public static DynamicObject getLastTaskRecord(Long taskId,Long executor){
        QFilter filter = new QFilter("taskconfig", "=", taskId);
        filter.and(new QFilter("executor", "=", executor));

        // Unlike getLastTaskRecordId there is no starttime filter here, and the row comes back
        // with time and nextpagepara loaded, or null when nothing matches.
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,time,nextpagepara", new QFilter[]{filter}, "starttime desc");
        return PctAlgoxEmptyOrZeroUtils.isEmpty(records) ? null : records[0];
    }

    /**
     * 获取任务记录
     *
     */
    public static DynamicObject getTaskRecord(Long id){
        QFilter filter = new QFilter("id", "=", id);
        // The filter is on the primary key, so at most one row returns and the sort order has no
        // effect.
        DynamicObject[] records = BusinessDataServiceHelper.load("sca_taskrecord", "id,time,nextpagepara", new QFilter[]{filter}, "starttime desc");
        return PctAlgoxEmptyOrZeroUtils.isEmpty(records) ? null : records[0];
    }

    /**
     *  更新分页
     *
     */
    public static void updateNextPagePara(Long lastRecordId, String nextPagePara) {
        DynamicObject taskRecord = getTaskRecord(lastRecordId);
        if(taskRecord == null){
            return;
        }
        // Writes the header field nextpagepara of the record with this id; a missing record is
        // skipped without error.
        taskRecord.set("nextpagepara", nextPagePara);
        SaveServiceHelper.update(taskRecord);
    }

    /**
     *  更新分页
     *
     */
    public static void updateNextPagePara(Long taskId, Long executor, String nextPagePara) {
        // Resolves the newest record for this config and executor instead of taking an id; a
        // missing record is skipped without error.
        DynamicObject taskRecord = getLastTaskRecord(taskId,executor);
        if(taskRecord == null){
            return;
        }
        taskRecord.set("nextpagepara", nextPagePara);
        SaveServiceHelper.update(taskRecord);
    }

    /**
     * 开启执行任务
     *
     */
    public static void startTask(IFormView view, Long taskId, String param){
        // 初始化taskRecord
        Long taskRecordId = initTaskRecord(taskId);
        // The running form gets the config id, the new record id and the raw param string, so it
        // can reach the record without another lookup.
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("pct_taskrunning");
        lsp.setCustomParam("calcParam", param);
        lsp.setCustomParam("taskConfigId", taskId);
        lsp.setCustomParam("taskRecordId", taskRecordId);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(lsp);
    }


    /**
     * 开启执行任务
     *
     */
    public static void startTask(IFormView view, IDataModel model, Long taskId, String param, String taskType){
        // 增加对应的差异表计算任务
        Long calcReportId = CalcReportHelper.initCalcReport(taskId, model, taskType);
        // 初始化taskRecord
        Long taskRecordId = initTaskRecord(taskId);

        // The record was just saved by initTaskRecord, so it is reloaded to attach the report id;
        // the report is created first so that id exists at this point.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        if(dynamicObject != null){
            dynamicObject.set("reportid", calcReportId);
            SaveServiceHelper.update(dynamicObject);
        }


        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("pct_taskrunning");
        lsp.setCustomParam("calcParam", param);
        lsp.setCustomParam("taskConfigId", taskId);
        lsp.setCustomParam("taskRecordId", taskRecordId);
        lsp.setCustomParam("calcReportId", calcReportId);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(lsp);
    }

    /**
     * 开启执行任务
     *
     */
    public static void startCostTransTask(IFormView view, IDataModel model, Long taskId, String param, String taskType){
        // 增加对应的差异表计算任务
        Long calcReportId = CalcReportHelper.initCostTransCalcReport(taskId, model, taskType);
        // 初始化taskRecord
        Long taskRecordId = initTaskRecord(taskId);

        // Same sequence as the report-aware startTask, but the report comes from
        // initCostTransCalcReport and the form is pct_costtaskrunning.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
        if(dynamicObject != null){
            dynamicObject.set("reportid", calcReportId);
            SaveServiceHelper.update(dynamicObject);
        }


        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("pct_costtaskrunning");
        lsp.setCustomParam("calcParam", param);
        lsp.setCustomParam("taskConfigId", taskId);
        lsp.setCustomParam("taskRecordId", taskRecordId);
        lsp.setCustomParam("calcReportId", calcReportId);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(lsp);
    }


    /**
     * 开启计算维度优化 任务
     *
     */
    public static void startCostReductTask(IFormView view, Long taskId, String param){
        // 新增计算报告、校验报告
        Long checkReportId = CalcReportHelper.initCostReductReport(taskId, JSONObject.fromObject(param));
        // Two reports are created from the same task id and freshly parsed param; the first id
        // reaches the form as checkReportId, the second as calcReportId.
        Long calcReportId = CalcReportHelper.initCostReductReport(taskId, JSONObject.fromObject(param));
        // 初始化taskRecord
        Long taskRecordId = initTaskRecord(taskId, false);

        // Unlike the other starters, this record gets no sub-task lines and no reportid.
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("sca_costredtaskrunning");
        lsp.setCustomParam("calcParam", param);
        lsp.setCustomParam("taskConfigId", taskId);
        lsp.setCustomParam("taskRecordId", taskRecordId);
        lsp.setCustomParam("calcReportId", calcReportId);
        lsp.setCustomParam("checkReportId", checkReportId);
        lsp.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(lsp);
    }
    /**
     *
     * 创建任务记录
     */
    private static Long initTaskRecord(Long taskId){
        // The default path copies the config's entry rows as sub-task lines.
        return initTaskRecord(taskId, true);
    }

    /**
     *
     * 创建任务记录
     */
    private static Long initTaskRecord(Long taskId, boolean isAddEntity){
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskId, "sca_taskconfig");

        DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        // The id is generated before saving so it can be returned and handed to the running form.
        Long id = DBServiceHelper.genGlobalLongId();
        Date startTime = new Date();
        taskrecord.set("id", id);
        taskrecord.set("taskname", taskConfig.getString("name"));
        taskrecord.set("starttime", startTime);
        taskrecord.set("time", 0);
        // The header starts at status "2" with progress 0 and time 0, owned by the current user;
        // executor and starttime are the fields getLastTaskRecordId filters on.
        taskrecord.set("status", "2");
        taskrecord.set("progress", 0);
        taskrecord.set("executor", RequestContext.get().getCurrUserId());
        taskrecord.set("nextpage", taskConfig.getString("nextentity"));

        taskrecord.set("taskconfig", taskConfig.getLong("id"));
        if (isAddEntity) {
            DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection taskrecordEntrys = taskrecord.getDynamicObjectCollection("entryentity");
            int seq = 1;
            for (DynamicObject entry : taskConfigEntrys) {
                DynamicObject taskrecordEntry = taskrecordEntrys.addNew();
                // detailconfig stores the config entry's primary key, which updateTaskRecordDetail
                // and updateTaskRecordDetailPara match against.
                taskrecordEntry.set("detailconfig", entry.getPkValue());
                taskrecordEntry.set("subname", entry.getString("subname"));
                taskrecordEntry.set("subnextentity", entry.getString("subnextentity"));
                taskrecordEntry.set("substatus", "1");
                // Only the first line gets a start time now; later lines start in status "1" and
                // get one when updateTaskRecordDetail first moves them to "2".
                if (seq == 1)
                    taskrecordEntry.set("substarttime", startTime);
                taskrecordEntry.set("seq", seq++);
            }
        }

        // save is used rather than update because the row is new.
        SaveServiceHelper.save(new DynamicObject[]{taskrecord});
        return id;
    }

}
