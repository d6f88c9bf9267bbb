// Stand-in for the shared cost library's ResourceUseServiceHelper.
package kd.macc.cad.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.engine.CollBillSaver;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.MsgUtils;

public class ResourceUseServiceHelper {

    private static final String ENTITY = "pct_resourceuse";

    /**
     * Imports the resource use of the cost account's current period into bills, covering what
     * the system imported before: the system bills of the org, account, cost centers and period
     * are removed, the sources are collected anew (CollConfigEngine), stored through the bill's
     * operations, and a collection report cad_colreport is written. Returns type ("confirm" when
     * some sources failed: the message asks whether to open the report; "success"; "info" when
     * there was nothing to import; "error"), msg and colReportId.
     */
    public static Map<String, String> importResourceUse(Object context, Long orgId, Long costAccountId,
            List<Long> costCenterIds, Object extra, String appId, String progressId) {
        Map<String, String> response = new HashMap<>(4);
        long periodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
        Date[] range = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (range == null) {
            MsgUtils.putMsg2Map("error", ResManager.loadKDString("成本账簿没有当前期间。", "ResourceUseServiceHelper_0",
                    "macc-cad-servicehelper"), response);
            return response;
        }
        List<Long> centers = costCenterIds == null ? new ArrayList<>() : costCenterIds;
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(orgId, costAccountId, centers, appId);
        TransferResult transfer = CollConfigEngine.buildEngine(orgId, costAccountId, periodId, null,
                centers.toArray(new Long[0]), ENTITY, rules, appId).getTargetDynamicObject(null, null, new HashMap<>());

        QFilter former = new QFilter("org", "=", orgId);
        former.and("costaccount", "=", costAccountId);
        former.and("costcenter", "in", centers);
        former.and("source", "=", SysParamEnum.COMPTYPE_SYS_OBJECTRULE.getValue());
        former.and("bookdate", ">=", range[0]);
        former.and("bookdate", "<=", DateUtils.getDayEndTime(range[1]));
        List<Object> formerIds = QueryServiceHelper.queryPrimaryKeys(ENTITY, new QFilter[]{former}, null, -1);
        if (!formerIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", formerIds)});
        }

        int total = 0;
        for (Map<DynamicObject, DynamicObject> pairs : transfer.getConfigSrcAndTargetBillMap().values()) {
            total += pairs.size();
        }
        ProgressHelper.importProgress(progressId, total);
        CollBillSaver saver = new CollBillSaver("cad_colreport", null, null, ENTITY, orgId, costAccountId, periodId,
                CollectObjectEnum.RESOURCE_USE.getObj(), appId);
        saver.save(transfer);
        Long reportId = saver.writeReport();
        ProgressHelper.importProgress(progressId, -1);

        response.put("colReportId", String.valueOf(reportId));
        if (saver.getFailQty() > 0) {
            MsgUtils.putMsg2Map("confirm", String.format(ResManager.loadKDString(
                    "引入完成：成功%1$s条，失败%2$s条。是否查看资源耗用量归集报告？", "ResourceUseServiceHelper_1",
                    "macc-cad-servicehelper"), saver.getSuccessQty(), saver.getFailQty()), response);
        } else if (saver.getSuccessQty() > 0) {
            MsgUtils.putMsg2Map("success", String.format(ResManager.loadKDString("引入成功%s条。",
                    "ResourceUseServiceHelper_2", "macc-cad-servicehelper"), saver.getSuccessQty()), response);
        } else {
            MsgUtils.putMsg2Map("info", ResManager.loadKDString("没有需要引入的资源耗用数据。", "ResourceUseServiceHelper_3",
                    "macc-cad-servicehelper"), response);
        }
        return response;
    }
}
