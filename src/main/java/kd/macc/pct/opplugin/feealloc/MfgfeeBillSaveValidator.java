/*
 * Rejects manufacturing-fee bills on save or submit in three cases: the production org is outside
 * the orgs the user may record for under the accounting org; a WBS is filled but no cost object
 * is; or a bill whose project uses another currency has no positive exchange rate. validate walks
 * every bill and runs the three checks in turn. Each check adds its own error rather than stopping
 * at the first. All bills in one call share a single exchange-rate cache.
 */
package kd.macc.pct.opplugin.feealloc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 制造费用录入 - 保存
 */
public class MfgfeeBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The operate key picks the message prefix: only "submit" gets the submit-failure text,
        // and any other key keeps the save-failure text.
        String operateKey = getOperateKey();
        String tip = ResManager.loadKDString("保存失败。", "MfgfeeBillSaveValidator_0", "macc-pct");
        if ("submit".equals(operateKey)) {
            tip = ResManager.loadKDString("提交失败。", "MfgfeeBillSaveValidator_1", "macc-pct");
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Shared by all bills in this call, so bills with the same date, currencies and rate table
        // query the rate only once; a new cache is built on every validate call.
        Map<String, BigDecimal> rateCache = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 1、校验财务组织和生产组织
            this.checkOrgAndManuOrg(dataEntity, tip);
            // 2、检查必填项；WBS号不为空则成本核算对象不能为空
            this.checkCostObjectNotEmpty(dataEntity, tip);
            // 3、验证汇率
            this.validateExchangeRate(dataEntity, rateCache);
        }
    }

    /**
     * 检查成本核算对象不为空
     * wbs有值但成本核算对象为空则报错
     * @param dataEntity
     * @param tip1
     */
    private void checkCostObjectNotEmpty(ExtendedDataEntity dataEntity, String tip1) {
        DynamicObject data = dataEntity.getDataEntity();
        // A WBS id of 0 means the field is blank, and then a cost object is not required.
        long wbsId = getRefFieldId(data, "wbs");
        if (wbsId == 0) {
            return;
        }

        long costObjectId = this.getRefFieldId(data, "costobject");
        if (costObjectId == 0) {
            String tip = ResManager.loadKDString("WBS号不为空，请填写“成本核算对象”。", "MfgfeeBillSaveValidator_9", "macc-pct");
            this.addErrorMessage(dataEntity, tip);
        }
    }
    /**
     * Reads a reference field whether it holds a loaded object (its id is used) or a bare Long id;
     * null or any other type gives 0, which the callers treat as empty.
     */
    private long getRefFieldId(DynamicObject data, String fieldName){
        Object value = data.get(fieldName);
        if(value instanceof DynamicObject ){
            return ((DynamicObject)value).getLong("id");
        }
        if(value instanceof Long ){
            return (Long)value;
        }
        return 0L;
    }

    /**
     * 校验财务组织和生产组织
     * 1、弹窗提示
     * 2、不允许保存
     * @param dataEntity
     * @param tip
     */
    private void checkOrgAndManuOrg(ExtendedDataEntity dataEntity, String tip) {
        long org = dataEntity.getDataEntity().getLong("org.id");

        long manuOrg = dataEntity.getDataEntity().getLong("manuorg.id");

        String appNum = dataEntity.getDataEntity().getString("appnum");
        // Production orgs the current user may record for under this accounting org, for the
        // pct_mfgfee bill and the bill's own app number.
        List<Long> userHasPermManuorgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org, "pct_mfgfee", appNum);
        // Adding 0 lets a bill with no production org pass, since a blank reference reads as id 0.
        userHasPermManuorgs.add(0L); // 不限制生产组织

        // A mismatch only adds an error; the other checks still run for the same bill.
        if (!userHasPermManuorgs.contains(manuOrg)) {
            String errorMsg = String.format(ResManager.loadKDString("请检查：1.录入的生产组织是否具有生产职能；" +
                            "2.核算组织是否与生产组织存在委托关系；3.是否具有录入生产组织的权限。",
                    "MfgfeeBillSaveValidator_6", "macc-pct"), tip);
            this.addErrorMessage(dataEntity, errorMsg);
        }
    }

    /**
     * 验证汇率
     * @param extendedDataEntity
     * @param rateCache
     */
    private void validateExchangeRate(ExtendedDataEntity extendedDataEntity, Map<String, BigDecimal> rateCache) {

        DynamicObject data = extendedDataEntity.getDataEntity();
        long projectId = data.getLong("projectnumber.id");
        if (projectId == 0) {
            // 项目号为空时不做校验
            return;
        }
        // 金额币种
        Long currencyId = 0l;
        // The currency may arrive as an object or a bare id; any other value leaves currencyId at
        // 0.
        if(data.get("currency") instanceof DynamicObject){
            currencyId = data.getLong("currency.id");
        }else if(data.get("currency") instanceof Long){
            currencyId = data.getLong("currency");
        }
        // 汇率日期
        Date exchdate = data.getDate("exchdate");
        // 项目币种
        Long projectCny = data.getLong("projectnumber.currency.id");

        if (CadEmptyUtils.isEmpty(projectCny)) {
            // 项目币种为空，不能进行后续操作
            this.addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("项目“%s”未获取到项目币种，请确认项目上的币种。",
                    "MfgfeeBillSaveValidator_7", "macc-pct"), data.getString("projectnumber.name")));
            return;
        }

        // Both values are Long, so equals compares the ids by value, not by reference.
        if (projectCny.equals(currencyId)) {
            // 金额币种为项目币种，不再校验汇率
            return;
        }

        // 项目上的汇率表
        long exrateTable = data.getLong("projectnumber.exratetable.id");
        BigDecimal rate = null;

        // A lookup happens only when the project has a rate table and the bill has an exchange
        // date; otherwise rate stays null and the bill is rejected below.
        if (!CadEmptyUtils.isEmpty(Long.valueOf(exrateTable)) && exchdate != null) {
            // 汇率日期 金额币种 项目币种 汇率表
            String cacheKey = String.format("%s_%s_%s_%s",
                    DateUtils.formatDate(exchdate, "yyyy-MM-dd"),
                    currencyId, projectCny, exrateTable);

            rate = rateCache.get(cacheKey);
            if (rate == null) {
                rate = BaseDataServiceHelper.getExchangeRate(exrateTable, currencyId, projectCny, exchdate);
                // A null result is not cached, so a missing rate is queried again for each bill
                // that needs it.
                if (rate != null) {
                    rateCache.put(cacheKey, rate);
                }
            }
        }
        // 没获取到汇率记录 或者 获取到的汇率记录不正常，均提示
        if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {
            // The message names the project currency and falls back to its id when the name is
            // blank.
            String currencyName = data.getString("projectnumber.currency.name");
            if (CadEmptyUtils.isEmpty(currencyName)) {
                currencyName = String.valueOf(projectCny);
            }
            String msg = String.format(ResManager.loadKDString("单据未获取到项目币种“%s”的有效汇率，请检查汇率表配置。",
                    "MfgfeeBillSaveValidator_8", "macc-pct"), currencyName);
            this.addErrorMessage(extendedDataEntity, msg);
        }
    }
}
