// Stand-in for the shared cost library's StartCostHelper.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;

/** Cost accounts enabled ("started") for an org (needs cost-account data). */
public class StartCostHelper {

    public static QFilter getEnableQfilterByOrg(Long orgId, Long costAccountId, String appId) {
        throw new UnsupportedOperationException("StartCostHelper.getEnableQfilterByOrg");
    }

    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
        throw new UnsupportedOperationException("StartCostHelper.getEnabledCostAccountIdsFilter");
    }

    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        throw new UnsupportedOperationException("StartCostHelper.getEndInitCostAccountIdsFilter");
    }

    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        throw new UnsupportedOperationException("StartCostHelper.getPeriodTypeFilter");
    }

    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        throw new UnsupportedOperationException("StartCostHelper.getCostAccountByAccoutOrg");
    }

    public static List<ComboItem> getCostAccountItems(Long orgId, Long costAccountId, String appNum) {
        throw new UnsupportedOperationException("StartCostHelper.getCostAccountItems");
    }

    public static DynamicObjectCollection getCostAccounts(Long orgId, Long costAccountId, String appNum) {
        throw new UnsupportedOperationException("StartCostHelper.getCostAccounts");
    }

    public static boolean isInit(Long costAccountId, String appNum) {
        throw new UnsupportedOperationException("StartCostHelper.isInit");
    }
}
