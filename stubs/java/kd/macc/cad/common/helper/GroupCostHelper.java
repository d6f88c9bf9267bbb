// Stand-in for the shared cost library's GroupCostHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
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
        List<Long> result = new ArrayList<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{
                new QFilter("id", "in", costAccountIds), new QFilter("eliminprice", "=", true)})) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /** t1: the group-cost flag, t2: the group mode. */
    public static Tuple2<Boolean, String> getGroupCostaccountType(Long costAccountId) {
        String type = groupType(costAccountId);
        return new Tuple2<>("group".equals(type) || "cropgroup".equals(type), type);
    }

    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
        throw new UnsupportedOperationException("GroupCostHelper.getGroupOrgCostaccountQFilter");
    }

    /** The org and cost-account filter on the entity's bills; a group cost account's member orgs are not known here yet. */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity, boolean groupCost,
            String groupType) {
        if (groupCost) {
            throw new UnsupportedOperationException("GroupCostHelper.getGroupOrgCostaccountQFilter (group cost accounts)");
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        return filter;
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

    /** The orgs of the set that hold a cost account of that group type ("group", "cropgroup"). */
    public static Set<Long> getGroupOrgIds(Set<Long> orgIds, String type) {
        Set<Long> result = new HashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "calorg.id org", new QFilter[]{
                new QFilter("calorg", "in", orgIds), new QFilter("grouptype", "=", type)})) {
            result.add(row.getLong("org"));
        }
        return result;
    }

    public static List<Long> getGroupCropOrgIds(Long orgId) {
        throw new UnsupportedOperationException("GroupCostHelper.getGroupCropOrgIds");
    }
}
