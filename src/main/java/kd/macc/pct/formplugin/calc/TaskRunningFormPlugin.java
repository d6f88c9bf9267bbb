/*
 * Drives a progress form for a background cost calculation. When data is bound, it builds a task
 * object by reflection from the configured class name, runs it through MaccThreadHelper, and
 * caches the task record id, calc report id and cost account in the page cache. Each progress-bar
 * tick reloads the sca_taskrecord row and pushes its progress and per-step state into the bar, the
 * tasksteps custom control and a label; on a finishing status it closes the form and opens the
 * record's next page. The same tick checks whether the instance that started the task is still
 * alive; if not, it marks the calc report type 9, releases the cost account calculation mutex and
 * shows a message. The cancel button closes the form only after the user confirms.
 */
package kd.macc.pct.formplugin.calc;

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

public class TaskRunningFormPlugin extends AbstractFormPlugin implements ProgresssListener{

    private static final Log logger = LogFactory.getLog(TaskRunningFormPlugin.class);

    /**
     * Task class used when no sca_taskconfig row matches the given config id.
     */
    private static final String CHECKTASK_CLASS = "kd.macc.pct.algox.task.CheckTask";

    private static final String RUN_PROGRESSBARAP = "acaclacprogressbarap";

    private static final String CANCEL = "cancel";

    /**
     * Both listeners are needed: onProgress is called only because this plugin is registered on
     * the progress bar, and beforeClick on cancel depends on the click listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.addProgressListener(this);

        Button cancelBtn = this.getView().getControl(CANCEL);
        cancelBtn.addClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
        String itemKey = ((Control)evt.getSource()).getKey();

        // Cancel does not stop the running task; it only asks for confirmation, and the close
        // happens in confirmCallBack under the same callback id.
        if (CANCEL.equals(itemKey)){
            this.getView().showConfirm(
                    ResManager.loadKDString("\u8f6c\u540e\u53f0\u8ba1\u7b97\u540e\u9700\u8981\u5728\u6210\u672c\u8ba1\u7b97\u62a5\u544a\u4e2d\u67e5\u8be2\u8ba1\u7b97\u7ed3\u679c\uff0c\u662f\u5426\u7ee7\u7eed\uff1f","TaskRunningFormPlugin_0", "macc-pct",
                            new Object[0]),MessageBoxOptions.OKCancel,new ConfirmCallBackListener("pct_TaskRunningFormPlugin-close"));
            // Cancelling the event suppresses the button's default action, so nothing happens
            // until the dialog answer arrives.
            evt.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the dialog opened by the cancel button is handled here, and the form closes only
        // when the result value equals Yes.
        if ("pct_TaskRunningFormPlugin-close".equals(callBackId) ) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()){
                this.getView().close();
            }
        }
    }

    /**
     * start must run first because it writes taskRecordId into the page cache that is read just
     * below to render the initial step view.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //自定义参数taskParam
        String runningParaJS = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();

        String taskConfigId = this.getView().getFormShowParameter().getCustomParam("taskConfigId").toString();

        //start
        start(runningParaJS, taskConfigId);

        //显示进度详情
        String taskReocrdId = this.getPageCache().get("taskRecordId");
        // Requires the taskRecordId custom parameter to be a numeric id, or Long.valueOf throws.
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId), "sca_taskrecord");

        buildRunningParam(taskRecord);
    }

    /**
     * Called on each progress-bar poll; the record is re-read every time so the view follows the
     * stored progress, loading only the fields used here.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent){

        String taskReocrdId = this.getPageCache().get("taskRecordId");
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskReocrdId), "sca_taskrecord","id,taskname,progress,status,nextpage,nextpagepara,entryentity.subname,entryentity.substarttime,"
                + "entryentity.subtime,entryentity.substatus");
        progressEvent.setProgress(taskRecord.getInt("progress"));

        buildRunningParam(taskRecord);

        int progress = taskRecord.getInt("progress");
        String status = taskRecord.getString("status");
        //任务结束，则转到下一页
        if ("3".equals(status) || "4".equals(status) || "99".equals(status) || progress >= 100){
            this.getView().close();
            //转到下一页
            nextpage(taskRecord);
        }

        //检查执行计算的实例是否仍存活
        String instanceId = this.getPageCache().get("instanceId");
        if (!StringUtils.isEmpty(instanceId)) {
            try {
                boolean isAlive = InstanceAliveHelper.isAlive(instanceId);
                if (!isAlive) {
                    this.getView().close();
                    String costAccountId = this.getPageCache().get("costAccountId");
                    // Cleanup needs both the cost account from the task parameters and a calc
                    // report id; the mutex is released only when both are present.
                    if (!CadEmptyUtils.isEmpty(costAccountId)) {
                        Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");
                        if (calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())) {
                            DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "pct_calcreport", "id,type");
                            // A report already at type 9 is not saved again.
                            if (calcReport != null && !"9".equals(calcReport.getString("type"))){
                                calcReport.set("type", "9");//异常中断
                                SaveServiceHelper.save(new DynamicObject[]{calcReport});
                            }
                            PctMutexHelper.releaseMutex(PctMutexEnum.CALC_CALCULATE, Long.parseLong(costAccountId));
                        }
                    }
                    this.getView().showMessage(ResManager.loadKDString("\u76d1\u63a7\u5230\u5bb9\u5668\u5728\u8ba1\u7b97\u8fc7\u7a0b\u4e2d\u53d1\u751f\u4e86\u91cd\u542f\uff0c\u8bf7\u91cd\u65b0\u8fdb\u884c\u8ba1\u7b97\u3002",
                            "TaskRunningFormPlugin_1", "macc-pct", new Object[0]));
                }
            } catch (Throwable e) {
                logger.error("TaskRunningFormPlugin error", e);
            }
        }
    }

    /**
     * Builds the task parameter JSON, caches ids for later ticks, starts the progress bar and
     * launches the task; any reflection or launch exception is only logged.
     */
    private void start(String runningParaJS, String taskConfigId) {

        //自定义参数taskParam
        String taskRecordId = this.getView().getFormShowParameter().getCustomParam("taskRecordId").toString();

        String taskParam = this.getView().getFormShowParameter().getCustomParam("calcParam").toString();//构造taskparam
        Object calcReportId = this.getView().getFormShowParameter().getCustomParam("calcReportId");

        this.getPageCache().put("taskRecordId", taskRecordId);
        this.getPageCache().put("taskConfigId", taskConfigId);

        if(calcReportId != null){
            this.getPageCache().put("calcReportId", calcReportId.toString());
        }

        JSONObject taskParamJs = JSONObject.fromObject(taskParam);
        // accumulate adds these keys to the caller's calcParam; with json-lib, a key that already
        // exists gets its value turned into an array instead of replaced.
        taskParamJs.accumulate("taskRecordId",taskRecordId);
        taskParamJs.accumulate("calcReportId",calcReportId);
        taskParamJs.accumulate("appNum",this.getView().getFormShowParameter().getAppId());

        // Cached as strings; onProgress needs costAccountId to release the calculation mutex.
        if(taskParamJs.get("costaccount") != null){
            this.getPageCache().put("costAccountId", taskParamJs.getString("costaccount"));
        }
        if(taskParamJs.get("manuOrgId") != null){
            this.getPageCache().put("manuOrgId", taskParamJs.getString("manuOrgId"));
        }

        QFilter filter = new QFilter("id","=", Long.parseLong(taskConfigId));
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle("sca_taskconfig", "class", new QFilter[]{filter});

        ProgressBar progressBar = this.getView().getControl(RUN_PROGRESSBARAP);
        progressBar.setPercent(0, ResManager.loadKDString("\u5f00\u59cb\u6267\u884c ...","TaskRunningFormPlugin_2", "macc-pct", new Object[0]));
        progressBar.start();

        // With no config row the default check task runs; a row with an empty class name returns
        // after the progress bar has started but before any task is launched.
        String classpath = (taskConfig == null) ?  CHECKTASK_CLASS : taskConfig.getString("class");

        if (CadEmptyUtils.isEmpty(classpath)) {
            return;
        }

        try { //获取一个实现子类之后，可以将其 转换成 接口对象
            // The class must implement TaskRunning and declare a constructor taking the parameter
            // JSON string, otherwise the lookup or cast throws and is logged below.
            Class<?> doClass = Class.forName(classpath);
            Constructor<?> con = doClass.getDeclaredConstructor(new Class<?>[]{String.class});
            TaskRunning taskRunning =  (TaskRunning) con.newInstance(new Object[]{taskParamJs.toString()});

            String instanceId = Instance.getInstanceId();
            // Caching the current instance id is what enables the liveness check in onProgress;
            // the parameter defaults to true.
            if ("true".equals(CadBgParamUtils.getCadBgParamForString("serverIsAliveTest", "true"))) {
                this.getPageCache().put("instanceId", instanceId);
            }

            //记录计算报告实例id
            if(calcReportId != null && !CadEmptyUtils.isEmpty(calcReportId.toString())){
                DynamicObject calcReport = BusinessDataServiceHelper.loadSingle(calcReportId, "pct_calcreport", "id,instanceid");
                if (calcReport != null) {
                    calcReport.set("instanceid", instanceId);
                    SaveServiceHelper.save(new DynamicObject[]{calcReport});
                }
            }

            // Launched last so the page cache entries and the report's instance id are already set
            // when the task starts.
            MaccThreadHelper.execute(taskRunning, MaccTaskType.ACA_CALC_PROCESS);
        } catch(Exception e) {
            logger.error(e);
        }
    }

    /**
     * Substatus 3, 4 and 7 count as done, and 7 is shown as 4. The loop stops at the first entry
     * with substatus 2 and takes its subname as the current step, so that entry and any after it
     * are left out of the details list. Example: substatuses 3, 7, 2, 1 give doneStep 2, totalStep
     * 4, two detail items, and a label of 2/4 followed by the third entry's subname.
     */
    private void buildRunningParam(DynamicObject taskRecord){
        String taskname = taskRecord.getString("taskname");
        int doneStep = 0;
        // Default step text kept when no entry has substatus 2.
        String doingStep = ResManager.loadKDString("\u6267\u884c\u4e2d","TaskRunningFormPlugin_3", "macc-pct", new Object[0]);

        DynamicObjectCollection taskRecordEntrys = taskRecord.getDynamicObjectCollection("entryentity");

        JSONArray taskDetailInfos = new JSONArray();
        for (DynamicObject entry:taskRecordEntrys) {
            JSONObject taskDetailInfo = new JSONObject();
            String status = entry.getString("substatus");
            if("7".equals(entry.getString("substatus"))){
                status = "4";//状态7按失败显示
            }
            taskDetailInfo.accumulate("status", status);
            taskDetailInfo.accumulate("name", entry.get("subname"));

            if("3".equals(entry.getString("substatus")) || "4".equals(entry.getString("substatus")) || "7".equals(entry.getString("substatus"))){
                doneStep++;
            }
            if("2".equals(entry.getString("substatus"))){
                doingStep = entry.getString("subname");
                break;
            }
            taskDetailInfos.add(taskDetailInfo);
        }

        CustomControl taskRunningUI = this.getView().getControl("tasksteps");

        JSONObject taskRunningUIPara = new JSONObject();
        taskRunningUIPara.accumulate("doneStep", doneStep);
        // totalStep counts every entry, including those not reached after the break.
        taskRunningUIPara.accumulate("totalStep", taskRecordEntrys.size());
        taskRunningUIPara.accumulate("doingStep", doingStep);
        taskRunningUIPara.accumulate("taskname", taskname);
        // The details go in as a JSON string nested in the outer JSON, not as an array.
        taskRunningUIPara.accumulate("taskDetailInfos",taskDetailInfos.toString());

        taskRunningUI.setData(taskRunningUIPara.toString());

        Label currstep = this.getView().getControl("currsteplab");
        currstep.setText(doneStep +"/"+ taskRecordEntrys.size()+ doingStep);
    }

    /**
     * Opens the form named by the record's nextpage field in a new main tab, as a bill when its
     * metadata is a BillEntityType, passing nextpagepara as custparam, the cached calcReportId as
     * calcrecordid and the record id as checkResultId.
     */
    private void nextpage(DynamicObject taskRecord){
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(taskRecord.getString("nextpage"));

        FormShowParameter lsp = null;

        if (mainEntityType instanceof BillEntityType)  {
            lsp = new BillShowParameter();
        }
        else{
            lsp = new FormShowParameter();
        }

        // Null when no calcReportId was passed in, since start caches it only when present.
        String calcRecordId = this.getPageCache().get("calcReportId");

        String nextPageFormId = taskRecord.getString("nextpage");

        lsp.setFormId(nextPageFormId);
        lsp.setCaption("\u9879\u76ee\u8d39\u7528\u7ed3\u8f6c\u62a5\u544a");

        lsp.setCustomParam("custparam", taskRecord.getString("nextpagepara"));
        lsp.setCustomParam("calcrecordid", calcRecordId);
        lsp.setCustomParam("checkResultId", taskRecord.getLong("id"));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }
}
