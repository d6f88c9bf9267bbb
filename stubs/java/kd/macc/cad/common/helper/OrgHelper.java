// Stand-in for the shared cost library's OrgHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.PermitItemEnum;

/** Accounting and production orgs the user may see (needs org and permission data). */
public class OrgHelper {

    /** The accounting orgs where the current user may view the entity (as getOrgComboItems). */
    public static List<ComboItem> getAccountOrg(String entity, String appId) {
        return getOrgComboItems(entity, appId);
    }

    /** The accounting orgs where the current user may view the entity, by number: caption name, value id. */
    public static List<ComboItem> getOrgComboItems(String entity, String appId) {
        List<ComboItem> items = new ArrayList<>();
        List<Long> orgIds = getCurrAccountOrg(entity, appId);
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[]{new QFilter("id", "in", orgIds)}, "number")) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(org.getString("id"));
            items.add(item);
        }
        return items;
    }

    /** The accounting orgs where the current user holds the permission item on the entity, by number. */
    public static List<ComboItem> getOrgComboItems(String entity, String permItemId, String appId) {
        List<ComboItem> items = new ArrayList<>();
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entity, permItemId);
        List<Long> orgIds = perm.hasAllOrgPerm() ? OrgUnitServiceHelper.getAllOrg("10")
                : OrgUnitServiceHelper.filterOrgDuty(perm.getHasPermOrgs(), "10");
        if (orgIds.isEmpty()) {
            return items;
        }
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[]{new QFilter("id", "in", orgIds)}, "number")) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(org.getString("id"));
            items.add(item);
        }
        return items;
    }

    /** Ids of the accounting orgs (function "10") where the current user holds the view item on the entity. */
    public static List<Long> getCurrAccountOrg(String entity, String appId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entity, PermitItemEnum.ITEM_VIEW.getKey());
        if (perm.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg("10");
        }
        return OrgUnitServiceHelper.filterOrgDuty(perm.getHasPermOrgs(), "10");
    }

    /** Ids of the accounting orgs where the current user may use the entity (as getCurrAccountOrg). */
    public static List<Long> getHasPermAccountOrgIds(String entity, String appId) {
        return getCurrAccountOrg(entity, appId);
    }

    /** The production orgs that delegate their accounting to the org (bos_org_biz_relation fromorg -> toorg). */
    public static List<Long> getProOrgIdsByCalcOrg(Long accountOrgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", "fromorg.id org",
                new QFilter[]{new QFilter("toorg", "=", accountOrgId == null ? 0L : accountOrgId)})) {
            if (!ids.contains(row.getLong("org"))) {
                ids.add(row.getLong("org"));
            }
        }
        return ids;
    }

    /**
     * The accounting org's cost centers mapped to the production orgs: bos_costcentersourcemap rows in force
     * now whose entries have sourcetype "bos_org" and the production org as sourcedata.
     */
    public static Set<Long> getCenterIdsByManuOrgIds(Long accountOrgId, List<Long> manuOrgIds, String entityOrAppId) {
        Set<Long> ids = new HashSet<>();
        Date now = TimeServiceHelper.now();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcentersourcemap", "costcenter", new QFilter[]{
                new QFilter("costcenter.accountorg", "=", accountOrgId),
                new QFilter("entryentity.sourcetype", "=", "bos_org"), new QFilter("entryentity.sourcedata", "in", manuOrgIds),
                new QFilter("effectdate", "<=", now), new QFilter("expdate", ">", now)})) {
            ids.add(row.getLong("costcenter"));
        }
        return ids;
    }

    /** Whether the accounting org has multiple factories enabled: one of its cost accounts enables them. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return false;
        }
        return QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[]{new QFilter("calorg", "=", orgId),
                new QFilter("enablemulfactory", "=", true)});
    }
}
