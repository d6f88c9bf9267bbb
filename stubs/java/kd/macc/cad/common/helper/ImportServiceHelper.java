// Stand-in for the shared cost library's ImportServiceHelper.
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;

/** Import support: permitted production orgs, data rules, collection configs. */
public class ImportServiceHelper {

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entity) {
        throw new UnsupportedOperationException("ImportServiceHelper.getUserHasPermProOrgsByAccOrg");
    }

    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accountOrgId, String entity, String appNum) {
        throw new UnsupportedOperationException("ImportServiceHelper.getUserHasPermProOrgsByAccOrg");
    }

    public static List<ComboItem> getPermProOrgsByAccOrg(Long accountOrgId, String entity, String appNum) {
        throw new UnsupportedOperationException("ImportServiceHelper.getPermProOrgsByAccOrg");
    }

    public static List<Long> getCostCenterByDataRule(long userId, List<Long> orgIds, Set<Long> costCenterIds, String entity,
            String appId) {
        throw new UnsupportedOperationException("ImportServiceHelper.getCostCenterByDataRule");
    }

    public static Set<Long> getDyDataRuleCostCenter(long userId, String appId, String entity, String permItemId,
            List<Long> orgIds) {
        throw new UnsupportedOperationException("ImportServiceHelper.getDyDataRuleCostCenter");
    }

    public static boolean isStartCollConfigScheme() {
        throw new UnsupportedOperationException("ImportServiceHelper.isStartCollConfigScheme");
    }

    public static List<DynamicObject> getCollConfigs(Long orgId, Long costAccountId, Set<Long> calDimensionIds, String entity,
            String appId) {
        throw new UnsupportedOperationException("ImportServiceHelper.getCollConfigs");
    }

    /** Shows the collection configuration of the selected bills. */
    public static void seachConfig(Object[] billIds, String entity, IFormView view) {
        throw new UnsupportedOperationException("ImportServiceHelper.seachConfig");
    }
}
