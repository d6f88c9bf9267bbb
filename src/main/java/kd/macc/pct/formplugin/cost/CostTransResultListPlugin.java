/*
 * Builds the cost-account dropdown items for a list page whose base class handles org and
 * cost-account filtering. With selected org ids, it queries cal_bd_costaccount rows for those orgs
 * that are enabled, have status C and are initialized. With no selection, it falls back to the
 * orgs OrgHelper returns for this entity and app.
 */
package kd.macc.pct.formplugin.cost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProjectCostAccountHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class CostTransResultListPlugin extends BaseOrgAndCostAccountListPlugin {

    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId){
        QFilter filter;
        // Ids arrive as generic objects, so each is parsed through its string form; a non-numeric
        // id throws NumberFormatException.
        if(!CadEmptyUtils.isEmpty(orgId)){
            List<Long> lOrgIds=new ArrayList<>();
            orgId.forEach(id->{lOrgIds.add(Long.valueOf(id.toString()));});
            filter = new QFilter("calorg", "in",lOrgIds);
        }else{
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
            filter = new QFilter("calorg", "in", orgIds);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        if(!CadEmptyUtils.isEmpty(orgId)){
            // Only the first selected org is used to look up initialized accounts, so with orgs 10
            // and 20 the id filter comes from org 10 alone.
            filter.and("id","in", ProjectCostAccountHelper.getInitializedCostAccountList(Long.valueOf(orgId.get(0).toString()),getView().getFormShowParameter().getAppId()));
        }
        // Main accounts sort first, then by number, which sets the dropdown order.
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[] {filter, statusFilter,enableFilter},"ismainaccount desc,number asc");
        if (CollectionUtils.isEmpty(ccs)) {
            return Collections.emptyList();
        }
        List<ComboItem> acctItems = new ArrayList();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // Skips an item already in the list, as judged by ComboItem equality.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }
}
