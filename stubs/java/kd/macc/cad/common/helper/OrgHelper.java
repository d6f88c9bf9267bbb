// Stand-in for the shared cost library's OrgHelper.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Set;

import kd.bos.form.field.ComboItem;

/** Accounting and production orgs the user may see (needs org and permission data). */
public class OrgHelper {

    public static List<ComboItem> getAccountOrg(String entity, String appId) {
        throw new UnsupportedOperationException("OrgHelper.getAccountOrg");
    }

    public static List<ComboItem> getOrgComboItems(String entity, String appId) {
        throw new UnsupportedOperationException("OrgHelper.getOrgComboItems");
    }

    public static List<ComboItem> getOrgComboItems(String entity, String permItemId, String appId) {
        throw new UnsupportedOperationException("OrgHelper.getOrgComboItems");
    }

    public static List<Long> getCurrAccountOrg(String entity, String appId) {
        throw new UnsupportedOperationException("OrgHelper.getCurrAccountOrg");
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
