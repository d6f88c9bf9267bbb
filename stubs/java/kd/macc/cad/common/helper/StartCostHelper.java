// Stand-in for the shared cost library's StartCostHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Cost accounts enabled ("started") for an org (needs cost-account data). */
public class StartCostHelper {

    /** id in the cost accounts enabled for the org in the app (only the given one, when given). */
    public static QFilter getEnableQfilterByOrg(Long orgId, Long costAccountId, String appId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : getCostAccounts(orgId, costAccountId, appId)) {
            ids.add(row.getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }

    /** id in the cost accounts enabled for the org in the app. */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
        return getEnableQfilterByOrg(orgId, null, appId);
    }

    /** id in the cost accounts of the org whose initialisation ended in the app. */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId == null ? 0L : orgId);
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.isenabled", "=", true);
        filter.and("entryentity.isinit", "=", true);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id",
                new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }

    /** periodtype = the period type of the cost account's calculation policy (bd_period rows). */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype.id periodtype",
                new QFilter[]{new QFilter("id", "=", costAccountId == null ? 0L : costAccountId)});
        return new QFilter("periodtype", "=", account == null ? 0L : account.getLong("periodtype"));
    }

    /** The org's default cost account in the app: its only enabled one, else its main one; null when none. */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        DynamicObjectCollection accounts = getCostAccounts(orgId, null, appId);
        if (accounts.size() == 1) {
            return accounts.get(0).getLong("id");
        }
        for (DynamicObject account : accounts) {
            if (account.getBoolean("ismainaccount")) {
                return account.getLong("id");
            }
        }
        return null;
    }

    /** The cost accounts of getCostAccounts as combo items: caption name, value id. */
    public static List<ComboItem> getCostAccountItems(Long orgId, Long costAccountId, String appNum) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : getCostAccounts(orgId, costAccountId, appNum)) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(row.getString("name")));
            item.setValue(row.getString("id"));
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The cost accounts enabled for the org in the app (sca_startstdcost rows, entries enabled, the
     * account itself enabled), or only the given one: rows id, number, name, ismainaccount.
     */
    public static DynamicObjectCollection getCostAccounts(Long orgId, Long costAccountId, String appNum) {
        QFilter filter = new QFilter("org", "=", orgId == null ? 0L : orgId);
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.isenabled", "=", true);
        filter.and("entryentity.costaccount.enable", "=", true);
        if (costAccountId != null && costAccountId != 0L) {
            filter.and("entryentity.costaccount", "=", costAccountId);
        }
        return QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.number number,"
                + "entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount",
                new QFilter[]{filter}, "entryentity.costaccount.number");
    }

    /** Whether the cost account's initialisation ended in the app (sca_startstdcost entry isinit). */
    public static boolean isInit(Long costAccountId, String appNum) {
        QFilter filter = new QFilter("appnum", "=", appNum);
        filter.and("entryentity.costaccount", "=", costAccountId == null ? 0L : costAccountId);
        filter.and("entryentity.isinit", "=", true);
        return QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{filter});
    }
}
