/*
 * Customises the calculation report list. Filter initialisation replaces the "org.id" options with
 * the accounting orgs and picks a default org, which getCurrOrgId resolves and keeps in the page
 * cache under "orgId". A search that changes the org writes it to that cache and reruns
 * initialisation with the saved arguments, so the default follows the selection. Period selectors
 * exclude adjustment periods. Opening a bill sets its caption from the report's bill type.
 */
package kd.macc.pct.formplugin.calc;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 功能：
 * <p>合法性检查及项目费用结转结果</p>
 */
public class CalcReportList extends AbstractListPlugin{
    /**
     * Holds the arguments of the last non-lookup initialisation so filterContainerSearchClick can
     * rerun it. It stays null if initialisation only ever ran in lookup mode.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // 下拉选择框时,直接返回,不做初始化
        if(listShowParameter.isLookUp()){
            return;
        }
        // 保存参数，供搜索时切换组织后重新初始化过滤条件
        this.filterContainerInitArgs = args;
        // 获取列表当前类型组织
        List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(), this.getView()
                .getFormShowParameter().getAppId());
        // With no accounting orgs, the org filter keeps its original options.
        if(acctOrgs.size()==0){
            return;
        }
        // 按组织反查找当前组织，找不到就取当前用户登陆所在组织，若所在组织是财务组织，取所在组织，否则取下拉列表第一位
        String orgId = getCurrOrgId(acctOrgs);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            if(CadEmptyUtils.isEmpty(acctOrgs)){
                break;
            }
            CommonFilterColumn commonFilterColumn=(CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch (fieldName) {
            // Only the org column is rewritten; every other common filter column passes through
            // unchanged.
            case "org.id":
                listcomitem.clear();
                commonFilterColumn.setComboItems(acctOrgs);
                commonFilterColumn.setDefaultValue(orgId);
                break;
            default:
                break;
            }
        }
    }

    @Override

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 搜索框中期间
        if (fieldName.startsWith("period")){
            args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
        }

    }

    /**
     * 找不到主组织，返回当前所在组织，若所在组织也不是财务组织，返回下拉列表第一条
     */
    private String getCurrOrgId(List<ComboItem> acctOrgs){
        // 判断已选择组织
        String orgId = this.getPageCache().get("orgId");
        // The order is: cached value, then the "orgId" custom parameter, then the login org if it
        // passes the org function check, otherwise the first combo item. The chosen value is
        // cached, so a cached "123" is returned unchanged on every later call.
        if (orgId == null || "".equals(orgId)){
            Object org = this.getView().getFormShowParameter().getCustomParam("orgId");
            if(org != null && !CadEmptyUtils.isEmpty(org.toString())){
                orgId = org.toString();
            }else{
                Long currAcctOrg= RequestContext.get().getOrgId();
                boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
                // 当前组织是否核算组织
                if (isAccounting){
                    orgId = currAcctOrg+"";
                }else {
                    // Safe to index because filterContainerInit returns early when the list is
                    // empty.
                    ComboItem comboItem = acctOrgs.get(0);
                    orgId = comboItem.getValue();
                }
            }
            this.getPageCache().put("orgId", orgId);
        }
        return orgId;
    }


    private String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 获取所有的过滤数据
        Map<String, List<Map<String, List<Object>>>>filterValues =  args.getSearchClickEvent().getFilterValues();

        // A missing or empty custom filter means the conditions did not change, so the org is not
        // re-resolved.
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        // customfilter没数据，代表条件数据没变更
        if(customfilter==null||customfilter.isEmpty()){
            return;
        }

        String accountorgId = "";
        // customfilter 可过滤的条件数据
        for(int i =0;i<customfilter.size();i++){
            // 过滤的条件
            Map<String, List<Object>>filter = customfilter.get(i);
            // 字段名
            List<Object>listFieldName = filter.get("FieldName");
            // 选中值
            List<Object>listValue = filter.get("Value");

            for (int j = 0; j < listFieldName.size(); j++) {
                //拿到相应的控件名
                String fieldName = (String)listFieldName.get(j);
                switch (fieldName) {
                case "org.id":
                    // An org column with no value ends the whole handler, skipping any remaining
                    // conditions.
                    if(listValue==null|| listValue.isEmpty()){
                        return;
                    }
                    // Value j is read as the value for field j, pairing the two lists by position.
                    accountorgId = (String)listValue.get(j);
                    this.getPageCache().put("orgId", accountorgId);
                    // 切换核算组织
                    this.filterContainerInit(this.filterContainerInitArgs);
                    break;
                default:
                    break;
                }
            }
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        Object pkId = parameter.getPkId();
        DynamicObject report = QueryServiceHelper.queryOne(
                "pct_calcreport",
                "billtype",
                new QFilter[]{
                        new QFilter("id", "=", pkId)
                });
        // When no report matches the key, the platform's default caption is kept.
        if(report == null){
            return;
        }
        // Bill type "1" gets the legality-check caption. Any other value, including blank, gets
        // the carry-forward report caption.
        if("1".equals(report.getString("billtype"))){
            // 合法性检查
            parameter.setCaption(
                    ResManager.loadKDString("项目费用结转合法性检查报告",
                            "CalcReportList_0", "macc-pct"));
        }else{
            // 项目费用结转
            parameter.setCaption(
                    ResManager.loadKDString("项目费用结转报告",
                            "CalcReportList_1", "macc-pct"));
        }

    }
}
