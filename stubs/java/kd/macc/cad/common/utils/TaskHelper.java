// Stand-in for the shared cost library's TaskHelper.
package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskHelper {

    /**
     * Creates a task record for the task config (sca_taskconfig) and returns its id: running
     * (status "2") from now, by the current user, the config's next page, one entry per config
     * step in order (status "1"; the first one started now).
     */
    public static Long initTaskRecord(Long taskConfigId) {
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        if (taskConfig == null) {
            throw new IllegalArgumentException("No task config " + taskConfigId);
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        Long id = DBServiceHelper.genGlobalLongId();
        Date startTime = TimeServiceHelper.now();
        record.set("id", id);
        record.set("taskname", taskConfig.getString("name"));
        record.set("starttime", startTime);
        record.set("time", 0);
        record.set("status", "2");
        record.set("progress", 0);
        record.set("executor", RequestContext.get().getCurrUserId());
        record.set("nextpage", taskConfig.getString("nextentity"));
        record.set("taskconfig", taskConfig.getLong("id"));
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject step : taskConfig.getDynamicObjectCollection("entryentity")) {
            DynamicObject entry = entries.addNew();
            entry.set("detailconfig", step.getPkValue());
            entry.set("subname", step.getString("subname"));
            entry.set("subnextentity", step.getString("subnextentity"));
            entry.set("substatus", "1");
            if (seq == 1) {
                entry.set("substarttime", startTime);
            }
            entry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return id;
    }
}
