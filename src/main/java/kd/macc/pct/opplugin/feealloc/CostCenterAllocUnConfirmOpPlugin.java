/*
 * Reverses a confirmation. Bills that pass the unconfirm validator are set back to allocated
 * status and billstatus "A", and the modify fields are stamped. The downstream allocation bills
 * tied to them are then deleted, and the bills are saved, all inside the operation transaction.
 * getAllocImportDtos groups the bills by organisation, cost account and period, so the deletion
 * service runs once per group and not once per bill.
 */
package kd.macc.pct.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.pct.business.feealloc.MfgAllocService;

/**
 * 成本中心间费用分配/最终费用分配【反确认】操作插件
 */
public class CostCenterAllocUnConfirmOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * vouchernum is loaded for the validator's generated-voucher check. The audit fields are not
     * listed because this operation does not write them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("allocstatus");//分配状态
        fieldKeys.add("org");//组织
        fieldKeys.add("costaccount");//成本账簿
        fieldKeys.add("manuorg");//生产组织
        fieldKeys.add("period");//期间
        fieldKeys.add("billstatus");//单据状态
        fieldKeys.add("vouchernum");//凭证号
        fieldKeys.add("modifytime");//修改时间
        fieldKeys.add("modifier");//修改人
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostCenterAllocUnConfirmValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Date curDate = new Date();
        Long curUserId = RequestContext.get().getCurrUserId();

        // These writes mirror the confirm plugin and return each bill to the state the confirm
        // validator accepts.
        for (DynamicObject dyn : e.getDataEntities()) {
            dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            dyn.set("billstatus", "A");
            dyn.set("modifytime", curDate);
            dyn.set("modifier", curUserId);
        }


        //删除下游关联的分配单
        deleteRelaBill(e.getDataEntities());

        SaveServiceHelper.save(e.getDataEntities());
    }

    //删除下游关联的分配单
    private void deleteRelaBill(DynamicObject[] billEntitys) {

        // The bills are grouped first, so the service runs once per org, account and period group.
        List<MfgFeeAllocImportParam> importDtos = getAllocImportDtos(billEntitys);

        MfgAllocService service = new MfgAllocService();
        for (MfgFeeAllocImportParam importDto : importDtos) {
            // One service instance is reused for every group.
            service.deleteBetweenAndRelaBills(importDto, false);
        }
    }

    //归集参数DTO
    private List<MfgFeeAllocImportParam> getAllocImportDtos(DynamicObject[] billEntitys) {
        //按组织+成本账簿+期间，获取成本中心集合和生产组织集合
        Map<String, MfgFeeAllocImportParam> dtpMap = new HashMap<>(16);
        // Bills are grouped under the key org@costaccount@period. For example, three bills with
        // org 1, account 2 and period 3, and manuorgs 7, 7 and 8, become one DTO with manuorg list
        // [7, 8].
        for (DynamicObject dyn : billEntitys) {
            Long orgId = dyn.getLong("org.id");
            Long costaccountId = dyn.getLong("costaccount.id");
            Long periodId = dyn.getLong("period.id");
            String key = String.format("%s@%s@%s", orgId, costaccountId, periodId);
            MfgFeeAllocImportParam dto = dtpMap.computeIfAbsent(key, t -> new MfgFeeAllocImportParam());
            // These setters run again for every bill in a group, but with the values that built
            // the key, so the DTO does not change.
            dto.setEntityType("pct_costcenteralloc");
            dto.setOrg(orgId);
            dto.setCostaccount(costaccountId);
            dto.setPeriod(periodId);
            // The first bill of a group creates the manuorg list; later bills add to it.
            if (dto.getManuorg() == null) {
                dto.setManuorg(new ArrayList<>());
            }
            Long manuorg = dyn.getLong("manuorg.id");
            // The contains check keeps each manuorg id only once per group.
            if (!dto.getManuorg().contains(manuorg)) {
                dto.getManuorg().add(manuorg);
            }
        }

        List<MfgFeeAllocImportParam> importDtos = new ArrayList<>(dtpMap.values());
        for (MfgFeeAllocImportParam dto : importDtos) {
            // Cost center ids are looked up only when the DTO's app number is "sca" and the
            // organisation has multiple factories enabled. Otherwise costCenterIds is left unset.
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(dto.getOrg());
            dto.setEnableFactory("sca".equals(dto.getAppnum()) && enableMulFactory);
            //设置成本中心
            if (dto.isEnableFactory()) {
                dto.setCostCenterIds(
                  OrgHelper.getCenterIdsByManuOrgIds(dto.getOrg(), dto.getManuorg(), "pct_costcenteralloc"));
            }
        }
        return importDtos;
    }
}
