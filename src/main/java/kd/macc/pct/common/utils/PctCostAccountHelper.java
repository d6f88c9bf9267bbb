/*
 * Looks up the cost accounts tied to an accounting org for the pct app, mostly through the
 * sca_startstdcost bill, whose entry rows flag each cost account as enabled and initialised. Query
 * methods turn those rows into id sets, filters, combo items or a single chosen account. Period
 * lookups go through cal_sysctrlentity to the current period, then to bd_period for its start
 * date. The class holds no state, so each call queries again.
 */
package kd.macc.pct.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.common.constants.BaseBillProp;
import kd.sdk.annotation.SdkDeprecated;

public class PctCostAccountHelper {



    /**
     * Builds an id filter that callers apply to cost account queries, keeping only the accounts
     * that are initialised and enabled for pct in the org.
     */
    public static QFilter getInitCostAccountIdsFilter(Long orgId) {
        QFilter orgFilter = new QFilter(BaseBillProp.ORG, QCP.equals, orgId);
        QFilter qfAppNum = new QFilter("appnum", QCP.equals, "pct");
        QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, Boolean.TRUE);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter[] filters = new QFilter[]{orgFilter, qfAppNum, isInitFilter, isEnabledFilter};

        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount as costaccountid",
                filters);

        if (costAccountIds != null && costAccountIds.size() > 0) {
            // Collecting into a Set drops an account that appears in several matching rows.
            Set<Long> costAccountIdList = costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
            return new QFilter(BaseBillProp.ID, QCP.in, costAccountIdList);
        }
        // With no match, the filter restricts callers to id 0 rather than leaving their query
        // unfiltered.
        return new QFilter(BaseBillProp.ID, QCP.equals, 0L);
    }

    /**
     * Takes the first row of the list sorted by billno descending, so the account from the highest
     * bill number wins; returns 0 when there is none.
     */
    public static Long getCostAccountByAccoutOrgId(Long orgId){
        // A null orgId becomes the text "null", which Long.parseLong rejects with
        // NumberFormatException.
        DynamicObjectCollection coll = getCostAccountCollection(orgId + "");
        if (coll != null && !coll.isEmpty()) {
            return coll.get(0).getLong(BaseBillProp.ID);
        }
        return 0L;
    }

    public static DynamicObjectCollection getCostAccountCollection(String orgId) {
        return queryCostAccountCollection(orgId, true, "billno desc");
    }

    /**
     * Uninitialised accounts, returned in no set order because orderBy is null.
     */
    public static DynamicObjectCollection getUnInitCostAccountCollection(String orgId){
        return queryCostAccountCollection(orgId, false, null);
    }

    /**
     * orgId must be a numeric string. All five filters apply together, so a row needs an enabled
     * entry, the requested init flag, an enabled cost account and appnum pct.
     */
    private static DynamicObjectCollection queryCostAccountCollection(String orgId, boolean isInit, String orderBy) {
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name";
        QFilter orgFilter = new QFilter(BaseBillProp.ORG, QCP.equals, Long.parseLong(orgId));
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);//目的成本核算体系启用
        QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, isInit);
        QFilter enable = new QFilter("entryentity.costaccount.enable", QCP.equals, Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum", QCP.equals, "pct");

        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        return QueryServiceHelper.query("sca_startstdcost", fields, filters, orderBy);
    }

    @SdkDeprecated
    public static List<ComboItem> getCostAccountItems(String orgId) {
        return getComboItems(PctCostAccountHelper.getCostAccountCollection(orgId));
    }

    /**
     * Keeps rows in query order; id becomes each item's value and name its caption.
     */
    private static List<ComboItem> getComboItems(DynamicObjectCollection dObjectCollec) {
        List<ComboItem> costAccountItems = new ArrayList<>();
        for (DynamicObject dy : dObjectCollec) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(dy.getString("name")));
            item.setValue(dy.getString("id"));
            if (!costAccountItems.contains(item)) {
                costAccountItems.add(item);
            }
        }
        return costAccountItems;
    }

    /**
     * costAccountId must parse as a long. Returns null, not 0, when no control entity matches.
     */
    public static Long getCurrentPeriodByCostAccountId(String costAccountId){
        QFilter costAccount = new QFilter("entry.costaccount", QCP.equals, Long.parseLong(costAccountId));
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id, entry.currentperiod currentperiod", new QFilter[]{costAccount});
        if (sysCtrlEntity != null) {
            return sysCtrlEntity.getLong("currentperiod");
        }
        return null;
    }

    /**
     * Runs two lookups: the current period from cal_sysctrlentity, then that period's begindate
     * from bd_period. Returns null if either step finds nothing.
     */
    public static Date getCurrentPeriodStartDateByCostAccountId(long costAccountId) {
        QFilter costAccount = new QFilter("entry.costaccount", QCP.equals, costAccountId);
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity"
                , "id, entry.currentperiod currentperiod", new QFilter[]{costAccount});
        if (sysCtrlEntity != null) {
            Long currentPeriodId = sysCtrlEntity.getLong("currentperiod");
            if (!CadEmptyUtils.isEmpty(currentPeriodId)) {
                DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate",
                        new QFilter[]{new QFilter(BaseBillProp.ID, QCP.equals, currentPeriodId)});
                return period != null ? period.getDate("begindate") : null;
            }
        }
        return null;
    }


    /**
     * True when any start-up bill of the given app marks this account's entry as initialised; the
     * enabled flag is not checked here.
     */
    public static boolean isInited(long costAccountId, String appNum) {
        QFilter costAccountFilter = new QFilter("entryentity.costaccount", QCP.equals, costAccountId);
        QFilter appNumFilter = new QFilter("appNum", QCP.equals, appNum);
        QFilter initFilter = new QFilter("entryentity.isinit", QCP.equals, true);

        return QueryServiceHelper.exists("sca_startstdcost", new QFilter[]{costAccountFilter, appNumFilter, initFilter});
    }

    /**
     * Batch form of isInited: in one query, returns the subset of the given ids that are
     * initialised.
     */
    public static Set<Long> getInitedCostAccount(Collection<Long> costAccountIdSet, String appNum){
        QFilter costAccountFilter = new QFilter("entryentity.costaccount", QCP.in, costAccountIdSet);
        QFilter appNumFilter = new QFilter("appNum", QCP.equals, appNum);
        QFilter initFilter = new QFilter("entryentity.isinit", QCP.equals, true);

        DynamicObjectCollection collection = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id costaccountid", new QFilter[]{costAccountFilter, appNumFilter, initFilter});
        Set<Long> result = new HashSet<>(collection.size());
        for (DynamicObject dynamicObject: collection){
            result.add(dynamicObject.getLong("costaccountid"));
        }
        return result;
    }

    /**
     * Picks the org's cost account. With no candidates it returns 0, and with exactly one it
     * returns that one. With several, it returns the main account for appnum only if that account
     * is in the list, otherwise 0; for example, candidates [5, 9] with main 9 give 9, while main 7
     * gives 0.
     */
    public static Long getCostAccountByAccoutOrg(Long accountOrgId, String appnum) {
        // Candidates are always fetched for pct, whatever appnum is passed; appnum only steers the
        // main-account lookup.
        List<Long> useActualCostAccountIds = CostAccountHelper.getOrgUseStdCostAccount(accountOrgId, "pct");

        if (useActualCostAccountIds.size() == 0) {
            return 0L;
        } else if (useActualCostAccountIds.size() == 1) {
            return useActualCostAccountIds.get(0);
        } else {
            Long mainCostAccountId = CostAccountHelper.getMainCostAccount(accountOrgId, appnum);
            if (CadEmptyUtils.isEmpty(mainCostAccountId)) {
                return 0L;
            }
            for (Long costAccount: useActualCostAccountIds){
                if (costAccount.equals(mainCostAccountId)){
                    return costAccount;
                }
            }
            return 0L;
        }
    }
}
