/*
 * Launches a background costing task and shows its progress. When data binds, start caches the
 * passed parameters, builds the task class named in sca_taskconfig (or the default check task)
 * from the task JSON, and hands it to MaccThreadHelper. The page cache carries taskRecordId,
 * calcReportId, costAccountId and instanceId between events. On each progress tick, onProgress
 * reloads the sca_taskrecord and redraws the steps. Once the task ends, it closes this page and
 * opens the configured next page. It also checks whether the launching server instance is still
 * alive. Cancel only closes the page after confirmation.
 */
package kd.macc.pct.formplugin.cost;

import java.lang.reflect.Constructor;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.InstanceAliveHelper;
import kd.macc.pct.algox.task.TaskRunning;
import kd.macc.pct.common.PctMutexEnum;
import kd.macc.pct.common.PctMutexHelper;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务运行页面
 */
public class PctCostTaskRunningPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(PctCostTaskRunningPlugin.class);

    /**
     * Task class used when no sca_taskconfig record matches the passed id.
     */
    private static final String CHECKTASK_CLASS = "kd.macc.pct.algox.task.CostTransCheckTask";

    /**
     * Key of the progress bar; start looks up the same key by literal.
     */
    private static final String RUN_PROGRESSBARAP = "acaclacprogressbarap";

    private static final String CANCEL = "cancel";
    /**
     * Callback id that ties the cancel confirmation to confirmCallBack.
     */
    private static final String CALLBACK_CLOSE = "pct_CostTaskRunningPlugin-close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The bar polls this plugin through onProgress, and the cancel button's clicks reach
        // beforeClick.
        ProgressBar progressBar = this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.addProgressListener(this);
        Button cancelBtn = (Button) this.getView().getControl(CANCEL);
        cancelBtn.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        if (CANCEL.equals(itemKey)) {
            this.getView().showConfirm(ResManager.loadKDString("转后台计算后需要在成本计算报告中查询计算结果，是否继续？","PctCostTaskRunningPlugin_0","macc-pct",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_CLOSE));
            // Cancelling the click suppresses the button's default action, so the page closes only
            // in confirmCallBack after the user confirms.
            evt.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CALLBACK_CLOSE.equals(callBackId)){
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only a Yes result closes the view; the task thread is not stopped either way.
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String runningParaJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
        String taskConfigId = this.getView().getFormShowParameter().getCustomParam("taskConfigId").toString();
        // start must run first because it writes taskRecordId into the page cache read on the next
        // line; the initial step display is then drawn from that record.
        start(runningParaJS, taskConfigId);
        String taskRecordId = this.getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord");
        buildRunningParam(taskRecord);
    }

    @Override
    public void onProgress(ProgressEvent paramProgressEvent) {
        String taskRecordId = this.getPageCache().get("taskRecordId");
        // Loads only the fields that the step display and the end handling need.
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskRecordId), "sca_taskrecord",
                "id,taskname,progress,status,nextpage,nextpagepara,"
                        + "entryentity.subname,entryentity.substarttime,entryentity.subtime,entryentity.substatus");
        paramProgressEvent.setProgress(taskRecord.getInt("progress"));
        buildRunningParam(taskRecord);
        int progress = taskRecord.getInt("progress");
        String status = taskRecord.getString("status");
        // Status 3, 4 or 99, or progress of 100 or more, ends the run here; for example, progress
        // 100 with status 2 still closes the page and opens the next one.
        if ("3".equals(status) || "4".equals(status) || "99".equals(status) || progress >= 100) {
            this.getView().close();
            nextpage(taskRecord);
        }

        //探活功能 判断机器是否重启
        String instanceId = this.getPageCache().get("instanceId");
        // instanceId is cached only when the serverIsAliveTest parameter is "true", so with that
        // parameter off the liveness check is skipped.
        if (!StringUtils.isEmpty(instanceId)) {
            try {
                boolean isAlive = InstanceAliveHelper.isAlive(instanceId);
                if (!isAlive) {
                    this.getView().close();
                    handleInstanceDown();
                    this.getView().showMessage(ResManager.loadKDString("监控到容器在计算过程中发生了重启，请重新进行计算。","PctCostTaskRunningPlugin_1","macc-pct",new Object[0]));
                }
            } catch (Throwable ex) {
                // Failures of the liveness check are logged and swallowed so a single tick cannot
                // break later progress updates.
                logger.error("PctCostTaskRunningPlugin onProgress error", ex);
            }
        }
    }

    /**
     * Marks the linked pct_costreport with type 9 and releases the cost-transfer mutex for the
     * cached cost account. It does nothing without a cached cost account, and both steps need a
     * non-empty calcReportId parameter.
     */
    private void handleInstanceDown() {
        String costAccountId = this.getPageCache().get("costAccountId");
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return;
        }
        Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
        if (calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())) {
            // 将计算报告类型置为9
            DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "pct_costreport", "id,type");
            // Saves only when the type is not already 9, so repeated ticks do not rewrite the
            // report.
            if (calcReport != null && !"9".equals(calcReport.getString("type"))) {
                calcReport.set("type", "9");
                SaveServiceHelper.save(new DynamicObject[] { calcReport });
            }
            // 释放互斥状态
            PctMutexHelper.releaseMutex(PctMutexEnum.COST_TRANSFER, Long.parseLong(costAccountId));
        }
    }

    private void start(String runningParaJS, String taskConfigId) {
        String taskRecordId = this.getView().getFormShowParameter().getCustomParam("taskRecordId").toString();
        String taskParam = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();
        Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
        this.getPageCache().put("taskRecordId", taskRecordId);
        this.getPageCache().put("taskConfigId", taskConfigId);
        if (calcReportId != null) {
            this.getPageCache().put("calcReportId", calcReportId.toString());
        }
        // The task receives the calcParam JSON extended with taskRecordId, calcReportId and
        // appNum.
        JSONObject taskParamJs = JSONObject.fromObject(taskParam);
        taskParamJs.accumulate("taskRecordId", taskRecordId);
        taskParamJs.accumulate("calcReportId", calcReportId);
        taskParamJs.accumulate("appNum", this.getView().getFormShowParameter().getAppId());
        // costAccountId and manuOrgId are cached only when present; handleInstanceDown relies on
        // the cached costAccountId.
        if (taskParamJs.get("costAccountId") != null) {
            this.getPageCache().put("costAccountId", taskParamJs.getString("costAccountId"));
        }
        if (taskParamJs.get("manuOrgId") != null) {
            this.getPageCache().put("manuOrgId", taskParamJs.getString("manuOrgId"));
        }
        QFilter filter = new QFilter("id", "=", Long.parseLong(taskConfigId));
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig", "class", new QFilter[]{filter});
        ProgressBar progressBar = this.getView().getControl("acaclacprogressbarap");
        // The bar is reset and started before the task is built, so polling begins even if the
        // class fails to load below.
        progressBar.setPercent(0,
                ResManager.loadKDString("开始执行 ...", "PctCostTaskRunningPlugin_2", "macc-pct", new Object[0]));
        progressBar.start();
        String classpath = taskConfig == null ? CHECKTASK_CLASS : taskConfig.getString("class");
        // A config record with an empty class field launches nothing, while the bar still polls
        // the task record.
        if (CadEmptyUtils.isEmpty(classpath)) {
            return;
        }
        try {
            Class<?> doClass = Class.forName(classpath);
            // The class must declare a constructor taking one String and must implement
            // TaskRunning; otherwise the reflective call or the cast throws, and the error is only
            // logged.
            Constructor<?> con = doClass.getDeclaredConstructor(String.class);
            TaskRunning taskRunning = (TaskRunning)con.newInstance(taskParamJs.toString());
            // 记录发布的容器
            String instanceId = Instance.getInstanceId();
            if ("true".equals(CadBgParamUtils.getCadBgParamForString("serverIsAliveTest","true"))) {
                this.getPageCache().put("instanceId", instanceId);
            }
            // Writes the launching instance id onto the calc report so the report records where
            // the task runs.
            if (calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())) {
                DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "pct_costreport", "id,instanceid");
                if (calcReport != null) {
                    calcReport.set("instanceid", instanceId);
                    SaveServiceHelper.save(new DynamicObject[] { calcReport });
                }
            }
            // The task runs asynchronously under ACA_CALC_PROCESS, and this method returns without
            // waiting for it.
            MaccThreadHelper.execute(taskRunning, MaccTaskType.ACA_CALC_PROCESS);
        } catch (Exception e) {
            logger.error("PctCostTaskRunningPlugin start error", e);
        }
    }

    /**
     * Fills the tasksteps custom control and the currsteplab label from the record's entries.
     * doneStep counts entries with substatus 3, 4 or 7 that come before the first entry with
     * substatus 2. That entry's name becomes doingStep, and neither it nor any later entry is put
     * into taskDetailInfos. Example: substatuses 3, 3, 2, 1 give doneStep 2, totalStep 4 and two
     * detail items.
     */
    private void buildRunningParam(DynamicObject taskRecord) {
        String taskname = taskRecord.getString("taskname");
        int doneStep = 0;
        String doingStep = ResManager.loadKDString("执行中", "PctCostTaskRunningPlugin_3", "macc-pct", new Object[0]);
        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");
        JSONArray taskDetailInfos = new JSONArray();
        for (DynamicObject entry : taskRecordEntrys) {
            JSONObject taskDetailInfo = new JSONObject();
            String entryStatus = entry.getString("substatus");
            // Substatus 7 is sent to the control as 4, while the done count below still checks the
            // raw value.
            if ("7".equals(entryStatus)) {
                entryStatus = "4";
            }
            taskDetailInfo.accumulate("status", entryStatus);
            taskDetailInfo.accumulate("name", entry.get("subname"));
            if ("3".equals(entry.getString("substatus")) || "4".equals(entry.getString("substatus"))
                    || "7".equals(entry.getString("substatus"))) {
                doneStep++;
            }
            if ("2".equals(entry.getString("substatus"))) {
                doingStep = entry.getString("subname");
                break;
            }
            taskDetailInfos.add(taskDetailInfo);
        }

        CustomControl taskRunningUI = (CustomControl)this.getView().getControl("tasksteps");
        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep", doneStep);
        taskRunningUIPara.accumulate("totalStep", taskRecordEntrys.size());
        taskRunningUIPara.accumulate("doingStep", doingStep);
        taskRunningUIPara.accumulate("taskname", taskname);
        taskRunningUIPara.accumulate("taskDetailInfos", taskDetailInfos.toString());
        taskRunningUI.setData(taskRunningUIPara.toString());

        Label currstep = this.getView().getControl("currsteplab");
        // The label is done over total followed directly by the running step name; for example,
        // "2/4" plus that name.
        currstep.setText(doneStep + "/" + taskRecordEntrys.size() + doingStep);
    }

    /**
     * Opens the form named by nextpage in a new main tab, as a bill when its metadata is a
     * BillEntityType. It passes nextpagepara as custparam, the cached calc report id as
     * calcrecordid, and the task record id as checkResultId.
     */
    private void nextpage(DynamicObject taskRecord) {
        FormShowParameter lsp = null;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage"));
        if (mainEntityType instanceof BillEntityType) {
            lsp = new BillShowParameter();
        } else {
            lsp = new FormShowParameter();
        }
        String calcRecordId = this.getPageCache().get("calcReportId");
        String nextPageFormId = taskRecord.getString("nextpage");
        lsp.setFormId(nextPageFormId);
        lsp.setCaption(getCaption(nextPageFormId));
        lsp.setCustomParam("custparam", taskRecord.getString("nextpagepara"));
        lsp.setCustomParam("calcrecordid", calcRecordId);
        // 任务记录ID
        lsp.setCustomParam("checkResultId",taskRecord.getLong("id"));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }

    /**
     * Forms other than the two known ids keep the generic report caption.
     */
    private String getCaption(String formId) {
        String caption = ResManager.loadKDString("报告","PctCostTaskRunningPlugin_4","macc-pct",new Object[0]);
        switch (formId) {
            case "pct_costreport":
                caption = ResManager.loadKDString("项目成本结转合法性检查报告","PctCostTaskRunningPlugin_5","macc-pct",new Object[0]);
                break;
            case "pct_costterminalend":
                caption = ResManager.loadKDString("项目成本结转报告","PctCostTaskRunningPlugin_6","macc-pct",new Object[0]);
                break;
            default:
                break;
        }
        return caption;
    }

}
