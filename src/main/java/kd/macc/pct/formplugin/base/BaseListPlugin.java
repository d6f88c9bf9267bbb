/*
 * Builds ComboItem lists for list-page filters: cost centers for an accounting org (optionally
 * narrowed by manufacturing org or org duties), cost accounts enabled for given orgs in the app's
 * sca_startstdcost records, and periods of a cost account. Each builder queries through
 * QueryServiceHelper or the cad helper classes, turns rows into id/name items and skips an item
 * equal to one already added. The constructor runs the setCommonFelds hook, so subclasses can
 * reassign the protected field-name strings that the cache-key overrides return. getAppId and
 * getBillEntityId read the current view, and getBillEntityId needs it to be a list view.
 */
package kd.macc.pct.formplugin.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 获取组织、成本中心、成本账簿、期间等下拉信息
 */
public abstract class BaseListPlugin extends BaseManuorgListPlugin {

    private static final Log logger = LogFactory.getLog(BaseListPlugin.class);

    /**
     * Field names that are not final, so setCommonFelds overrides may change them;
     * COSTACCOUNT_FIELD is also returned as the cost-account cache key.
     */
    protected String COSTCENTER_FIELD = "costcenter";
    protected String COSTACCOUNT_FIELD = "costaccount";
    protected String BIZDATE_FIELD = "bizdate";

    public BaseListPlugin() {
        doSetCommonFelds();
    }

    /**
     * 获取组织的下拉列表值
     *
     * @return
     */
    protected List<ComboItem> getORGComboItemList() {
        // Delegates to OrgHelper with this list's entity name and app id.
        return OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getAppId());
    }

    @Override
    protected String getBillEntityId() {
        // Casts the view to IListView, so a non-list view throws ClassCastException; returns the
        // name of the list model's entity type.
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * 通过组织Id获取成本中心
     *
     * @param orgId
     * @return
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        // An empty or "0" org id means no org chosen: the filter then covers every org the current
        // user has permission for, narrowed by filterOrgDuty with "10"; otherwise CostCenterHelper
        // builds the filter for that org, and a non-numeric id throws NumberFormatException.
        QFilter filter = null;
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        } else {
            //根据组织范围过滤
            filter = CostCenterHelper.getCostCenterFilter(Long.parseLong(orgId), null, this.getAppId(),this.getBillEntityId());
        }

        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter orgdutyFilter = new QFilter("orgduty", "=", 4l);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
                "id,name", new QFilter[]{filter,enableFilter, orgdutyFilter});
        // Returns null rather than an empty list when no cost center matches, so callers must
        // check for null.
        if (CollectionUtils.isEmpty(ccs)){
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });

        return acctItems;
    }
    
    /**
     * 通过组织Id获取成本中心
     *
     * @param orgId
     * @return
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId, List<Long> orgdutys) {
        QFilter filter = null;
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
            List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
            List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
            filter = new QFilter("accountorg", "in", orgIds);
        } else {
            //根据组织范围过滤
            filter = CostCenterHelper.getCostCenterFilter(Long.parseLong(orgId), null, this.getAppId(),this.getBillEntityId());
        }

        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter orgdutyFilter = CadEmptyUtils.isEmpty(orgdutys) ? null : new QFilter("orgduty", "in", orgdutys);
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
                "id,name", new QFilter[]{filter,enableFilter, orgdutyFilter});
        if (CollectionUtils.isEmpty(ccs)){
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)){
                acctItems.add(item);
            }
        });
        return acctItems;
    }

    /**
     * 根据组织ID查询期初启用单据，获取其中的成本账簿ID
     *
     * @param orgId
     * @return
     */
    protected List<Long> getCostAccounts(List<Object> orgId) {
        List<Long> result = new ArrayList<>();
        if (orgId == null) {
            return result;
        }
        List<Long> orgIds = new ArrayList<>(16);
        for (Object org : orgId) {
            // Each element is converted through toString, so Long, Integer or numeric String
            // values all work; a non-numeric one throws NumberFormatException.
            orgIds.add(Long.valueOf(org.toString()));
        }

        String fields = "entryentity.costaccount.id id";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", true);
        String appId = this.getView().getFormShowParameter().getAppId();

        // When the view has no app id, the query falls back to the "sca" app number.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);

        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, enable, appNumQF};
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        for (DynamicObject startStdCost : startStdCosts) {
            result.add(startStdCost.getLong("id"));
        }

        return result;
    }

    /**
     * 获取成本账簿
     *
     * @param orgId
     * @return
     */
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        List<ComboItem> acctItems = new ArrayList<>(16);
        if (orgId == null) {
            return acctItems;
        }
        List<Long> orgIds = new ArrayList<>(16);
        for (Object org : orgId) {
            orgIds.add(Long.valueOf(org.toString()));
        }

        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name," +
                "entryentity.costaccount.ismainaccount ismainaccount,entryentity.costaccount.number number";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", true);
        String appId = this.getView().getFormShowParameter().getAppId();

        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, enable, appNumQF};
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet("BaseListPlugin_getCostAccountComboItemListBy",
                    "sca_startstdcost", fields, filters, null);
            if(dataSet.isEmpty()){
                return acctItems;
            }
            ComboItem defaultItem = null;
            // Trace: numbers 001, 002 (main), 003 give [002, 001, 003]; if several rows are main
            // accounts, only the last one in number order is kept as the front item.
            DataSet resultDataSet = dataSet.orderBy(new String[]{"number asc"});
            for (Row row : resultDataSet) {
                Boolean isMainAccount = row.getBoolean("ismainaccount");
                if (isMainAccount) {
                    defaultItem = new ComboItem();
                    defaultItem.setCaption(new LocaleString(row.getString("name")));
                    defaultItem.setValue(row.getString("id"));
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(row.getString("name")));
                item.setValue(row.getString("id"));

                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
            if (defaultItem != null) {
                acctItems.add(0, defaultItem);
            }
        } catch (Exception e) {
            logger.error("获取成本账簿异常：", e);
        }

        return acctItems;
    }

    /**
     * 获取当期期间ID
     *
     * @param costAccountId
     * @return
     */
    protected Long getPeriodBy(String costAccountId) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric id.
        return PeriodHelper.getProjectCostAccountCurrentPeriod(Long.valueOf(costAccountId));
    }

    /**
     * 获取期间信息
     *
     * @param costAccountId
     * @return
     */
    protected List<ComboItem> getPeriodComboItemListBy(Long costAccountId) {
        // Returns an empty list when CadEmptyUtils treats the id as empty, but null when the query
        // finds no rows.
        if (CadEmptyUtils.isEmpty(costAccountId))
            return Collections.emptyList();
        DynamicObjectCollection ccs = QueryServiceHelper.query("pct_costaccountperiod",
                "period.id pid,period.name pname", new QFilter("costaccount", "=", costAccountId).toArray());
        if (CollectionUtils.isEmpty(ccs)){
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            String name = cc.getString("pname");
            // Rows whose period has no name are skipped.
            if (StringUtils.isNotEmpty(name)){
                item.setCaption(new LocaleString(name));
                item.setValue(cc.getString("pid"));
                if (!acctItems.contains(item)){
                    acctItems.add(item);
                }
            }
        });
        return acctItems;
    }

    /**
     * 获取当前期间及之前最多两个期间的信息（不早于成本账簿的启用期间）
     *
     * @param costAccountId
     * @return
     */
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        List<ComboItem> periodComboItems = new ArrayList<>();
        //成本账簿启用期间
        long startperiodId = PeriodHelper.getProjectCostAccountStartPeriod(costAccountId);
        //获取当前期间
        long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);

        // Both ids are looked up in one call, but only the current period is read from the map; an
        // empty map or a missing current period gives an empty list.
        Map<Long, DynamicObject> periods = PeriodHelper.getPeriodById(new Long[]{startperiodId, currentPeriod});
        if (CadEmptyUtils.isEmpty(periods))
            return periodComboItems;
        DynamicObject currentperiod = periods.get(currentPeriod);
        if (currentperiod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems, null, currentperiod);
        //如果启用期间和当前期间为同一期间,则只需要加载当前期间即可
        if (startperiodId == currentPeriod) {
            return periodComboItems;
        }
        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(currentperiod.getLong("id"));
        if (prePeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems, null, prePeriod);
        //判断启用期间和上期期间是否为同一期间
        if (Long.compare(startperiodId, prePeriod.getLong("id")) == 0) {
            return periodComboItems;
        }
        DynamicObject prePrePeriod = PeriodHelper.getPreviousPeriod(prePeriod.getPkValue());
        if (prePrePeriod == null) {
            return periodComboItems;
        }
        addCombItem(periodComboItems, null, prePrePeriod);
        return periodComboItems;
    }

    /**
     * A null period is ignored; an empty caption falls back to the period name, and every call in
     * this class passes a null caption.
     */
    private void addCombItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        if (null == period)
            return;
        ComboItem item = new ComboItem();
        String periodId = period.getString("id");
        if (StringUtils.isEmpty(caption)) {
            item.setCaption(new LocaleString(period.getString("name")));
        } else {
            item.setCaption(new LocaleString(caption));
        }
        item.setValue(periodId);
        periodComboItems.add(item);
    }

    /**
     * 根据核算组织和生产组织获取成本中心
     *
     * @param orgId
     * @param manuOrgId
     * @return
     */
    protected List<ComboItem> getCostCenterComboItemListByManuOrg(String orgId, String manuOrgId) {
        QFilter filter;
        if (StringUtils.isEmpty(orgId) || "0".equals(orgId)) {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId() , this.getAppId());
            filter = new QFilter("accountorg", "in", orgIds);
        } else {
            List<Long> manuOrgList = new ArrayList<>();
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                manuOrgList.add(Long.parseLong(manuOrgId));
            }
            //根据组织范围过滤
            filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId), manuOrgList, this.getAppId(),this.getBillEntityId());
        }
        String entityId = this.getBillEntityId();

        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The five listed entity ids skip the orgduty = 4 condition; every other entity gets it
        // added onto the org filter.
        if (!("sca_mfgfeeallocstdnew".equals(entityId) || "sca_overheadallotcost".equals(entityId) ||
                "sca_diycostdriver".equals(entityId) || "pct_mfgfee".equals(entityId) || "pct_resourceuse".equals(entityId))) {
            filter.and("orgduty", "=", 4l);
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
                "id,name", new QFilter[]{filter,enableFilter});
        List<ComboItem> acctItems = new ArrayList<>();
        // Unlike getCostCenterComboItemListBy, this returns an empty list, not null, when nothing
        // matches.
        if (CollectionUtils.isEmpty(ccs)){
            return acctItems;
        }
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });


        return acctItems;
    }

    /**
     * May return an empty id; only the two cost-account methods apply the "sca" fallback.
     */
    protected String getAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public String getOrgCacheKey() {
        return ORG_FIELD;
    }

    @Override
    public String getManuOrgCacheKey() {
        return MANUORG_FIELD;
    }

    @Override
    public String getCostAccountCacheKey() {
        // Follows COSTACCOUNT_FIELD, so a value reassigned in setCommonFelds changes this key as
        // well.
        return COSTACCOUNT_FIELD;
    }

    private void doSetCommonFelds() {
        setCommonFelds();
    }

    /**
     * 设置普通的字段
     */
    protected void setCommonFelds() {

    }
}
