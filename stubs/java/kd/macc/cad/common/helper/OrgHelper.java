// Stand-in for the shared cost library's OrgHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.enums.PermitItemEnum;

/** Accounting and production orgs the user may see (needs org and permission data). */
public class OrgHelper {

    public static List<ComboItem> getAccountOrg(String entity, String appId) {
        throw new UnsupportedOperationException("OrgHelper.getAccountOrg");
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

    public static List<ComboItem> getOrgComboItems(String entity, String permItemId, String appId) {
        throw new UnsupportedOperationException("OrgHelper.getOrgComboItems");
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

    public static List<Long> getHasPermAccountOrgIds(String entity, String appId) {
        throw new UnsupportedOperationException("OrgHelper.getHasPermAccountOrgIds");
    }

    public static List<Long> getProOrgIdsByCalcOrg(Long accountOrgId) {
        throw new UnsupportedOperationException("OrgHelper.getProOrgIdsByCalcOrg");
    }

    public static Set<Long> getCenterIdsByManuOrgIds(Long accountOrgId, List<Long> manuOrgIds, String entityOrAppId) {
        throw new UnsupportedOperationException("OrgHelper.getCenterIdsByManuOrgIds");
    }

    public static boolean isOrgEnableMultiFactory(Long orgId) {
        throw new UnsupportedOperationException("OrgHelper.isOrgEnableMultiFactory");
    }
}
