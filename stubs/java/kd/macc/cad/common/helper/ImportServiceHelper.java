// Stand-in for the shared cost library's ImportServiceHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.common.enums.PermitItemEnum;

/**
 * Import support, answered from the store: production orgs delegated to an accounting org
 * (bos_org_biz_relation fromorg -> toorg) where the user may view the entity, the users'
 * cost-center data rules (perm_datarule: rows limit a user's cost centers on an entity; none means
 * no limit) and the collection schemes (cad_collconfig).
 */
public class ImportServiceHelper {

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entity) {
        return getUserHasPermProOrgsByAccOrg(accountOrgId, entity, null);
    }

    /** The production orgs delegated to the accounting org where the current user may view the entity. */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entity, String appNum) {
        List<Long> result = new ArrayList<>();
        if (accountOrgId == null || accountOrgId == 0L) {
            return result;
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appNum,
                entity, PermitItemEnum.ITEM_VIEW.getKey());
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", "fromorg.id org",
                new QFilter[]{new QFilter("toorg", "=", accountOrgId)}, "fromorg.number")) {
            long org = row.getLong("org");
            if (org != 0L && !result.contains(org) && (perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(org))) {
                result.add(org);
            }
        }
        return result;
    }

    /** The same orgs as combo items (caption name, value id). */
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accountOrgId, String entity, String appNum) {
        List<ComboItem> items = new ArrayList<>();
        List<Long> orgIds = getUserHasPermProOrgsByAccOrg(accountOrgId, entity, appNum);
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)},
                "number")) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(org.getString("id"));
            items.add(item);
        }
        return items;
    }

    /** The given cost centers that the user's data rule on the entity allows (all when he has none). */
    public static List<Long> getCostCenterByDataRule(long userId, List<Long> orgIds, Set<Long> costCenterIds, String entity,
            String appId) {
        List<Long> result = new ArrayList<>();
        if (costCenterIds == null) {
            return result;
        }
        Set<Long> allowed = ruleCostCenters(userId, entity, null);
        for (Long id : costCenterIds) {
            if (id != null && (allowed.isEmpty() || allowed.contains(id))) {
                result.add(id);
            }
        }
        return result;
    }

    /** The cost centers of the orgs the user's data rule on the entity names; empty when he has no rule. */
    public static Set<Long> getDyDataRuleCostCenter(long userId, String appId, String entity, String permItemId,
            List<Long> orgIds) {
        return ruleCostCenters(userId, entity, orgIds);
    }

    private static Set<Long> ruleCostCenters(long userId, String entity, List<Long> orgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("user", "=", userId));
        filters.add(new QFilter("entitynum", "=", entity));
        if (orgIds != null) {
            filters.add(new QFilter("costcenter.accountorg", "in", orgIds));
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_datarule", "costcenter.id costcenter",
                filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("costcenter"));
        }
        return ids;
    }

    /** Whether collection schemes are in use: the store holds an enabled one. */
    public static boolean isStartCollConfigScheme() {
        return QueryServiceHelper.exists("cad_collconfig", new QFilter[]{new QFilter("enable", "=", true)});
    }

    /**
     * The enabled collection schemes of the org for the target entity and app, of the cost account
     * (or of none) and of the calculation dimensions given.
     */
    public static List<DynamicObject> getCollConfigs(Long orgId, Long costAccountId, Set<Long> calDimensionIds, String entity,
            String appId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "in", new Long[]{0L, costAccountId == null ? 0L : costAccountId});
        filter.and("caldimension", "in", calDimensionIds == null ? new HashSet<Long>() : calDimensionIds);
        filter.and("targetentity", "=", entity);
        filter.and("appnum", "=", appId);
        filter.and("enable", "=", true);
        List<DynamicObject> configs = new ArrayList<>();
        for (DynamicObject config : BusinessDataServiceHelper.load("cad_collconfig",
                "number,name,org,costaccount,caldimension,targetentity,srcentity,appnum,enable", new QFilter[]{filter},
                "number")) {
            configs.add(config);
        }
        return configs;
    }

    /**
     * Shows the collection schemes that the selected bills of the entity were collected by: the
     * schemes of their orgs and cost accounts for the entity (and their source bill types, when
     * the bills carry them) in a list; a tip when there is none.
     */
    public static void seachConfig(Object[] billIds, String entity, IFormView view) {
        Set<Long> orgs = new HashSet<>();
        Set<Long> accounts = new HashSet<>();
        accounts.add(0L);
        Set<String> srcTypes = new HashSet<>();
        boolean hasSrcType = BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType().findProperty("srcbilltype") != null;
        for (DynamicObject bill : QueryServiceHelper.query(entity, "org.id org,costaccount.id costaccount"
                + (hasSrcType ? ",srcbilltype" : ""), new QFilter[]{new QFilter("id", "in", billIds)})) {
            orgs.add(bill.getLong("org"));
            accounts.add(bill.getLong("costaccount"));
            if (hasSrcType && bill.getString("srcbilltype") != null && !bill.getString("srcbilltype").isEmpty()) {
                srcTypes.add(bill.getString("srcbilltype"));
            }
        }
        QFilter filter = new QFilter("targetentity", "=", entity);
        filter.and("org", "in", orgs);
        filter.and("costaccount", "in", accounts);
        List<Object> configIds = new ArrayList<>();
        for (DynamicObject config : QueryServiceHelper.query("cad_collconfig", "id,srcentity", new QFilter[]{filter})) {
            if (srcTypes.isEmpty() || srcTypes.contains(CollConfigEngine.srcBillTypeOf(config.getString("srcentity")))) {
                configIds.add(config.get("id"));
            }
        }
        if (configIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选单据没有对应的归集方案。", "ImportServiceHelper_0", "macc-cad-common"));
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("cad_collconfig");
        list.setBillFormId("cad_collconfig");
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        for (Object id : configIds) {
            list.addLinkQueryPkId(id);
        }
        view.showForm(list);
    }
}
