// Stand-in for the shared cost library's CostAccountHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

    /** Whether the cost account enables multiple factories (cal_bd_costaccount.enablemulfactory). */
    public static boolean isEnableMulFactory(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) {
            return false;
        }
        return QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{new QFilter("id", "=", costAccountId),
                new QFilter("enablemulfactory", "=", true)});
    }

    /** Ids of the cost accounts the org has enabled in the app (see StartCostHelper.getCostAccounts). */
    public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : StartCostHelper.getCostAccounts(orgId, null, appNum)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The main one of the cost accounts the org has enabled in the app, 0 when none is main. */
    public static Long getMainCostAccount(Long orgId, String appNum) {
        for (DynamicObject row : StartCostHelper.getCostAccounts(orgId, null, appNum)) {
            if (row.getBoolean("ismainaccount")) {
                return row.getLong("id");
            }
        }
        return 0L;
    }
}
