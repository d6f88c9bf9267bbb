/*
 * Writes and reads pct_closeaccountlog records. createLog saves one entry per close-account
 * operation, with the current user and time and an optional check task id. queryLogs returns the
 * entries for a set of core accounting system ids, newest first. The list plugin reads checktask
 * from these rows to open the matching check report.
 */
package kd.macc.pct.formplugin.closeaccount;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 结账日志服务类
 * 负责记录和查询结账操作日志
 */
public class PctCloseAccountLogService {

    private static final Log logger = LogFactory.getLog(PctCloseAccountLogService.class);

    private static final String LOG_ENTITY = "pct_closeaccountlog";

    /**
     * 创建结账日志
     *
     * @param costAccountId 核算体系ID
     * @param periodId      期间ID
     * @param operateType   操作类型
     * @param operateResult 操作结果 (true成功/false失败)
     * @param checkTaskId   合法性检查任务ID（可为空或0）
     */
    public static void createLog(Long costAccountId, Long periodId, String operateType,
                                  boolean operateResult, Long checkTaskId) {
        // The record is saved through the save operation; any exception here is only logged, so a
        // logging failure does not propagate to the caller's close-account operation.
        try {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);

            // 核算体系
            log.set("costaccount", costAccountId);

            // 期间
            log.set("period", periodId);

            // 操作类型
            log.set("operatetype", operateType);

            // 操作结果
            log.set("operateresult", operateResult);

            // 合法性检查结果 - 详情字段
            log.set("checkresult", ResManager.loadKDString("详情", "PctCloseAccountLogService_0", "macc-pct", new Object[0]));

            // 合法性检查任务ID
            if (checkTaskId != null && checkTaskId != 0) {
                // Null and 0 both leave checktask unset, and the list plugin treats 0 as having no
                // report to open.
                log.set("checktask", checkTaskId);
            }

            // 操作时间
            log.set("operatetime", TimeServiceHelper.now());

            // 操作人
            log.set("operator", Long.valueOf(RequestContext.get().getUserId()));

            OperationServiceHelper.executeOperate("save", LOG_ENTITY, new DynamicObject[]{log}, OperateOption.create());
        } catch (Exception e) {
            logger.error("创建结账日志失败", e);
        }
    }

    /**
     * 查询结账日志列表（按核算体系过滤）
     *
     * @param costAccountIds 核算体系ID列表
     * @return 日志集合
     */
    public static DynamicObjectCollection queryLogs(List<Long> costAccountIds) {
        // Null or empty ids return an empty collection without running a query.
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return new DynamicObjectCollection();
        }

        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        // Only the listed fields are fetched, as flat rows sorted by operatetime in descending
        // order.
        return QueryServiceHelper.query(
                LOG_ENTITY,
                "id,costaccount,period,operatetype,operateresult,checkresult,checktask,operatetime,operator",
                new QFilter[]{filter},
                "operatetime desc"
        );
    }
}
