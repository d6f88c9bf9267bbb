// Stand-in for the shared cost library's GroupCostHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group and corporate-group cost accounts. The kind of account is its cal_bd_costaccount.grouptype
 * ("common" or empty, "group": the group org's group account, "cropgroup": a legal entity's group
 * account); eliminprice marks the elimin-price mode. A legal entity's group account names the group
 * account it belongs to (groupaccount).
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

    /** The org and cost-account filter on the entity's bills for the account, by its group type. */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
        Tuple2<Boolean, String> type = getGroupCostaccountType(costAccountId);
        return getGroupOrgCostaccountQFilter(orgId, costAccountId, entity, type.t1, type.t2);
    }

    /**
     * The org and cost-account filter on the entity's bills ("org", "costaccount"); a group account
     * ("group") also covers the bills of its member accounts.
     */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity, boolean groupCost,
            String groupType) {
        return orgCostAccountFilter("org", orgId, "costaccount", costAccountId, groupCost && "group".equals(groupType));
    }

    /** Cost centers (bos_costcenter) of the org and, for a group account, of its member accounts' orgs. */
    public static QFilter getCostCenterFilter(Long orgId, Long costAccountId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        orgIds.add(orgId);
        if (isGroupCostAccount(costAccountId)) {
            for (DynamicObject member : members(costAccountId)) {
                orgIds.add(member.getLong("org"));
            }
        }
        return new QFilter("accountorg", "in", orgIds);
    }

    public static QFilter getCostCenterFilter(Long orgId, Long costAccountId, String appId, String entity) {
        return getCostCenterFilter(orgId, costAccountId);
    }

    /**
     * Replaces, in the list, the filters on the org field and the cost-account field (the field or
     * a path into it, e.g. "org.id") by the account's org and cost-account filter on those fields.
     */
    public static void resetOrgCostAccountFilter(List<QFilter> filters, String orgField, Long orgId, String costAccountField,
            Long costAccountId) {
        filters.removeIf(f -> f != null && f.getProperty() != null && (isOn(f, orgField) || isOn(f, costAccountField)));
        filters.add(orgCostAccountFilter(orgField, orgId, costAccountField, costAccountId, isGroupCostAccount(costAccountId)));
    }

    private static boolean isOn(QFilter filter, String field) {
        return filter.getProperty().equals(field) || filter.getProperty().startsWith(field + ".");
    }

    private static QFilter orgCostAccountFilter(String orgField, Long orgId, String costAccountField, Long costAccountId,
            boolean withMembers) {
        if (!withMembers) {
            QFilter filter = new QFilter(orgField, "=", orgId);
            filter.and(costAccountField, "=", costAccountId);
            return filter;
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        Set<Long> costAccountIds = new LinkedHashSet<>();
        orgIds.add(orgId);
        costAccountIds.add(costAccountId);
        for (DynamicObject member : members(costAccountId)) {
            orgIds.add(member.getLong("org"));
            costAccountIds.add(member.getLong("id"));
        }
        QFilter filter = new QFilter(orgField, "in", orgIds);
        filter.and(costAccountField, "in", costAccountIds);
        return filter;
    }

    /** The member accounts of a group account: those naming it as their groupaccount. */
    private static List<DynamicObject> members(Long costAccountId) {
        return QueryServiceHelper.query("cal_bd_costaccount", "id,calorg.id org",
                new QFilter[]{new QFilter("groupaccount", "=", costAccountId)});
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

    /** The orgs of the member accounts of the org's group accounts. */
    public static List<Long> getGroupCropOrgIds(Long orgId) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "calorg.id org", new QFilter[]{
                new QFilter("groupaccount.calorg", "=", orgId), new QFilter("groupaccount.grouptype", "=", "group")})) {
            orgIds.add(row.getLong("org"));
        }
        return new ArrayList<>(orgIds);
    }
}
