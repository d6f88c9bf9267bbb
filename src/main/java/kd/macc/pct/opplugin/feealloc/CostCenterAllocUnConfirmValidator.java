/*
 * Decides whether confirmed allocation bills may be unconfirmed, in two stages. validateAll first
 * checks the whole batch: it groups the bills the same way the unconfirm plugin does and asks
 * MfgAllocService whether any group's downstream in-cost-center allocation bills have vouchers. If
 * any do, every bill gets the same error and the per-bill checks are skipped. Otherwise each bill
 * is checked for current period, then for a closed account when the cost account uses multiple
 * factories, then for status and its own voucher number. Three maps cache helper results for the
 * life of the validator.
 */
package kd.macc.pct.opplugin.feealloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.business.feealloc.MfgAllocService;

/**
 * 成本中心间费用分配/最终费用分配【反确认】操作校验器
 **/
public class CostCenterAllocUnConfirmValidator extends AbstractValidator {

    /**
     * The current period is keyed by cost account id and filled on first use in validateCommon.
     */
    private final Map<Long, Long> accCurPeriodMap = new HashMap<>();//成本账簿对应的当前期间缓存
    /**
     * The value from CostAccountHelper.isEnableMulFactory decides whether the closed-account check
     * runs for bills on that account.
     */
    private final Map<Long, Boolean> accEnableFactoryMap = new HashMap<>();//成本账簿是否启用多工厂
    /**
     * The key is org@manuorg@costaccount@period, so each production organisation is checked on its
     * own.
     */
    private final Map<String, Boolean> closeAccountMap = new HashMap<>();//是否关账缓存

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // A batch-level failure rejects every bill in the operation, including bills whose own
        // group has no vouchers.
        if (!validateAll(datas)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : datas) {
            // After a period or closed-account failure, the status and voucher checks are skipped
            // so the bill gets only one message.
            if (!validateCommon(dataEntity)) {
                continue;
            }
            //状态校验：在已确认状态才能反确认。
            if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equals(dataEntity.getDataEntity().getString("allocstatus"))) {
                String tips = ResManager.loadKDString("单据在已确认状态才能操作反确认。", "CostCenterAllocUnConfirmValidator_1", "macc-pct");
                addErrorMessage(dataEntity, tips);

            }
            String vouchernum = dataEntity.getDataEntity().getString("vouchernum");
            // A voucher number counts as present only when it is non-empty and is not a single
            // space. A value of " " is treated as having no voucher.
            if (StringUtils.isNotEmpty(vouchernum) && !" ".equals(vouchernum)) {
                String tips = ResManager.loadKDString("已生成凭证，不能进行反确认。", "CostCenterAllocUnConfirmValidator_2", "macc-pct");
                addErrorMessage(dataEntity, tips);
            }
        }
    }

    //业务校验（针对本次整单汇总的场景）
    private boolean validateAll(ExtendedDataEntity[] datas) {
        // The entities are unwrapped into a DynamicObject array for the grouping routine, which
        // also feeds the downstream voucher check.
        DynamicObject[] billEntitys = new DynamicObject[datas.length];
        for (int i = 0; i < datas.length; i++) {
            billEntitys[i] = datas[i].getDataEntity();
        }
        List<MfgFeeAllocImportParam> importDtos = getAllocImportDtos(billEntitys);
        //下游成本中心内分配单已生成凭证的，不允许反确认
        MfgAllocService service = new MfgAllocService();
        for (MfgFeeAllocImportParam importDto : importDtos) {
            // The check runs against the pct_costcenterinalloc entity. The first group found with
            // vouchers ends the loop.
            if (service.isBillGenVounumsFilterByCostCenter(importDto, "pct_costcenterinalloc")) {
                String tip = ResManager.loadKDString("下游成本中心内分配单已经生成了凭证，不允许反确认，请删除凭证后再操作。", "CostCenterAllocUnConfirmValidator_0", "macc-pct");
                for (ExtendedDataEntity dataEntity : datas) {
                    addErrorMessage(dataEntity, tip);
                }
                // Returning false makes validate return before any per-bill check runs.
                return false;
            }
        }
        return true;
    }

    /**
     * 公共业务校验
     */
    private boolean validateCommon(ExtendedDataEntity dataEntity) {

        Long costaccountId = dataEntity.getDataEntity().getLong("costaccount.id");
        Long orgId = dataEntity.getDataEntity().getLong("org.id");

        // The period lookup result is cached even when empty, so later bills on the same account
        // skip the query.
        if (!accCurPeriodMap.containsKey(costaccountId)) {
            long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costaccountId);
            accCurPeriodMap.put(costaccountId, currentPeriod);
        }
        Long curPeriodId = accCurPeriodMap.get(costaccountId);
        if (CadEmptyUtils.isEmpty(curPeriodId)) {
            String tips = ResManager.loadKDString("成本账簿未设置当前期间，不允许操作。", "CostCenterAllocUnConfirmValidator_5", "macc-pct");
            addErrorMessage(dataEntity, tips);
            return false;
        }
        // For example, with current period 1001, a bill in period 1000 is rejected here and never
        // reaches the closed-account check.
        if (!curPeriodId.equals(dataEntity.getDataEntity().getLong("period.id"))) {
            String tips = ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "CostCenterAllocUnConfirmValidator_3", "macc-pct");
            addErrorMessage(dataEntity, tips);
            return false;
        }
        //成本账簿启用多工厂的，判断生产组织是否已经关账
        if (!accEnableFactoryMap.containsKey(costaccountId)) {
            accEnableFactoryMap.put(costaccountId, CostAccountHelper.isEnableMulFactory(costaccountId));
        }
        if (accEnableFactoryMap.get(costaccountId)) {
            Long manuorgId = dataEntity.getDataEntity().getLong("manuorg.id");
            // The current period is used in the key. This is safe because the bill's period was
            // just shown to equal it. Example key: 1@7@2@1001.
            String key = String.format("%s@%s@%s@%s", orgId, manuorgId, costaccountId, curPeriodId);
            if (!closeAccountMap.containsKey(key)) {
                closeAccountMap.put(key, CostCloseAccountHelper.checkIsCloseAccount(orgId, manuorgId, costaccountId, curPeriodId));
            }
            if (closeAccountMap.get(key)) {
                // The %s placeholder is filled with the bill's manuorg name when the message is
                // added.
                String tips = ResManager.loadKDString("生产组织（%s）+成本账簿+当前期间已关账，不允许进行操作。", "CostCenterAllocUnConfirmValidator_4", "macc-pct");
                addErrorMessage(dataEntity, String.format(tips, dataEntity.getDataEntity().getString("manuorg.name")));
                return false;
            }
        }
        return true;
    }


    /**
     * Builds the same org@costaccount@period groups as the unconfirm plugin, except that the
     * entity type is not set on the DTOs. The manuorg ids in each group are kept without
     * duplicates.
     */
    private List<MfgFeeAllocImportParam> getAllocImportDtos(DynamicObject[] billEntitys) {
        //按组织+成本账簿+期间，获取成本中心集合和生产组织集合
        Map<String, MfgFeeAllocImportParam> dtpMap = new HashMap<>(16);
        for (DynamicObject dyn : billEntitys) {
            Long orgId = dyn.getLong("org.id");
            Long costaccountId = dyn.getLong("costaccount.id");
            Long periodId = dyn.getLong("period.id");
            String key = String.format("%s@%s@%s", orgId, costaccountId, periodId);
            MfgFeeAllocImportParam dto = dtpMap.computeIfAbsent(key, t -> new MfgFeeAllocImportParam());
            dto.setOrg(orgId);
            dto.setCostaccount(costaccountId);
            dto.setPeriod(periodId);
            if (dto.getManuorg() == null) {
                dto.setManuorg(new ArrayList<>());
            }
            Long manuorg = dyn.getLong("manuorg.id");
            if (!dto.getManuorg().contains(manuorg)) {
                dto.getManuorg().add(manuorg);
            }
        }

        List<MfgFeeAllocImportParam> importDtos = new ArrayList<>(dtpMap.values());
        for (MfgFeeAllocImportParam dto : importDtos) {
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(dto.getOrg());
            // Cost center ids are filled only when the DTO's app number is "sca" and the
            // organisation has multiple factories enabled.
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
