// Stand-in for the shared cost library's GroupCostHelper.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group and corporate-group cost accounts. The kind of account is its cal_bd_costaccount.grouptype
 * ("common" or empty, "group": the group org's group account, "cropgroup": a legal entity's group
 * account); eliminprice marks the elimin-price mode.
 */
public class GroupCostHelper {

    public static boolean isGroupCostAccount(Long costAccountId) {
        return "group".equals(groupType(costAccountId));
    }

    public static boolean isCropGroupCostAccount(Long costAccountId) {
        return "cropgroup".equals(groupType(costAccountId));
    }

    public static boolean isCommonCostAccount(Long costAccountId) {
        String type = groupType(costAccountId);
        return type.isEmpty() || "common".equals(type);
    }

    public static boolean isEliminPrice(Long costAccountId) {
        DynamicObject account = account(costAccountId);
        return account != null && account.getBoolean("eliminprice");
    }

    private static String groupType(Long costAccountId) {
        DynamicObject account = account(costAccountId);
        String type = account == null ? null : account.getString("grouptype");
        return type == null ? "" : type.trim();
    }

    private static DynamicObject account(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("cal_bd_costaccount", "grouptype,eliminprice",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
    }

    /** The cost accounts of the set that eliminate internal prices. */
    public static List<Long> isEliminPriceBatch(Set<Long> costAccountIds) {
        throw new UnsupportedOperationException("GroupCostHelper.isEliminPriceBatch");
    }

    /** t1: the group-cost flag, t2: the group mode. */
    public static Tuple2<Boolean, String> getGroupCostaccountType(Long costAccountId) {
        throw new UnsupportedOperationException("GroupCostHelper.getGroupCostaccountType");
    }

    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
        throw new UnsupportedOperationException("GroupCostHelper.getGroupOrgCostaccountQFilter");
    }

    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity, boolean groupCost,
            String groupType) {
        throw new UnsupportedOperationException("GroupCostHelper.getGroupOrgCostaccountQFilter");
    }

    public static QFilter getCostCenterFilter(Long orgId, Long costAccountId) {
        throw new UnsupportedOperationException("GroupCostHelper.getCostCenterFilter");
    }

    public static QFilter getCostCenterFilter(Long orgId, Long costAccountId, String appId, String entity) {
        throw new UnsupportedOperationException("GroupCostHelper.getCostCenterFilter");
    }

    /** Rewrites the org and cost-account filters in the list for a group cost account. */
    public static void resetOrgCostAccountFilter(List<QFilter> filters, String orgField, Long orgId, String costAccountField,
            Long costAccountId) {
        throw new UnsupportedOperationException("GroupCostHelper.resetOrgCostAccountFilter");
    }

    public static Set<Long> getGroupOrgIds(Set<Long> orgIds, String type) {
        throw new UnsupportedOperationException("GroupCostHelper.getGroupOrgIds");
    }

    public static List<Long> getGroupCropOrgIds(Long orgId) {
        throw new UnsupportedOperationException("GroupCostHelper.getGroupCropOrgIds");
    }
}
