// Stand-in for the shared cost library's CalcCheckHelper.
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The check framework, driven by data: a check task (cad_checktask) per calc type and app lists
 * its check items (entry rows: check item, level, enabled) in order; a check item (cad_checkitem)
 * names the action class that runs it.
 */
public class CalcCheckHelper {

    private static final String CHECK_TASK = "cad_checktask";

    // Creates the check task record and returns its id: one entry per check item (in check task
    // order), the report entity of the calc type as the page shown when the task ends.
    public static Long initTaskRecord(String name, List<Long> checkItemIds, String calcType, String appnum) {
        DynamicObject checkTask = loadCheckTask(calcType, appnum);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sca_taskrecord");
        Long id = DBServiceHelper.genGlobalLongId();
        Date startTime = TimeServiceHelper.now();
        record.set("id", id);
        record.set("taskname", name);
        record.set("starttime", startTime);
        record.set("time", 0);
        record.set("status", "2");
        record.set("progress", 0);
        record.set("executor", RequestContext.get().getCurrUserId());
        if (checkTask != null) {
            record.set("nextpage", checkTask.getString("reportentity"));
        }
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject item : selectedItems(calcType, appnum, checkItemIds)) {
            DynamicObject entry = entries.addNew();
            entry.set("detailconfig", item.getLong("checkitemid"));
            entry.set("subname", item.getString("checkitemname"));
            entry.set("substatus", "1");
            if (seq == 1) {
                entry.set("substarttime", startTime);
            }
            entry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return id;
    }

    // Enabled check items of a calc type (and app, when given), in check task order: rows with
    // "checkitemid", "checkitemname", "checkitemnumber", "actionclass" and "level".
    public static DynamicObjectCollection getCheckItems(String calcType, QFilter filter, String appnum) {
        QFilter f = new QFilter("caltype", "=", calcType);
        f.and("entryentity.isenable", "=", Boolean.TRUE);
        if (appnum != null && !appnum.isEmpty()) {
            f.and("appnum", "=", appnum);
        }
        return QueryServiceHelper.query(CHECK_TASK,
                "entryentity.checkitem.id checkitemid,entryentity.checkitem.name checkitemname,"
                        + "entryentity.checkitem.number checkitemnumber,entryentity.checkitem.actionclass actionclass,"
                        + "entryentity.level level",
                new QFilter[]{f, filter}, "entryentity.seq");
    }

    // Builds the check actions configured for the given items (all enabled items of the calc type
    // when none are given), in check task order, each bound to the context and to its item.
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext context, List<Long> checkItemIds,
            String calcType, String appnum) {
        List<AbstractCalcCheckAction> actions = new ArrayList<>();
        for (DynamicObject item : selectedItems(calcType, appnum, checkItemIds)) {
            String className = item.getString("actionclass");
            AbstractCalcCheckAction action;
            try {
                action = (AbstractCalcCheckAction) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("Check item " + item.getString("checkitemnumber")
                        + " names no usable check class: " + className, e);
            }
            action.setContext(context);
            if (action instanceof AbstractSingleCalcCheckAction single) {
                single.getSingleCheckContext().setItem(item.getLong("checkitemid"), item.getString("checkitemname"),
                        item.getString("level"));
            }
            actions.add(action);
        }
        return actions;
    }

    // The enabled check items of the calc type that are among the given ones (all when none are given).
    private static List<DynamicObject> selectedItems(String calcType, String appnum, List<Long> checkItemIds) {
        List<DynamicObject> items = new ArrayList<>();
        for (DynamicObject item : getCheckItems(calcType, null, appnum)) {
            if (checkItemIds == null || checkItemIds.isEmpty() || checkItemIds.contains(item.getLong("checkitemid"))) {
                items.add(item);
            }
        }
        return items;
    }

    // Whether the user asked to stop the running task: its record is marked interrupted (status "99").
    public static boolean calcIsInterrupt(Long taskRecordId) {
        if (taskRecordId == null || taskRecordId == 0L) {
            return false;
        }
        DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "status",
                new QFilter[]{new QFilter("id", "=", taskRecordId)});
        return record != null && "99".equals(record.getString("status"));
    }

    // The check task of the calc type and app, or null.
    static DynamicObject loadCheckTask(String calcType, String appnum) {
        if (calcType == null) {
            return null;
        }
        QFilter f = new QFilter("caltype", "=", calcType);
        if (appnum != null && !appnum.isEmpty()) {
            f.and("appnum", "=", appnum);
        }
        return QueryServiceHelper.queryOne(CHECK_TASK, "id,reportentity,detailentity", new QFilter[]{f});
    }
}
