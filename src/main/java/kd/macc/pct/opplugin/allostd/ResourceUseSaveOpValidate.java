/*
 * Checks resource use bills on save. For each bill it looks up the current period of its cost
 * account and collects the detail rows' cost object ids to query their book dates. Per row, it
 * rejects book dates after the period's end day and nonzero actual hours without a work hour unit.
 * It also validates the bill's sequence and operation numbers. For Excel imports it checks that
 * the manufacturing org is one the user may use under the accounting org. Two maps cache periods
 * per account and permitted orgs per accounting org across the batch.
 */
package kd.macc.pct.opplugin.allostd;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 资源耗用保存时提供校验功能
 */
public class ResourceUseSaveOpValidate extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 当前期间
        Map<Long, DynamicObject> costAccountPeriodMap = new HashMap<>(16);
        // 获取委托关系组织
        Map<Long, List<Long>> orgManuOrgMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject resouceBill = dataEntity.getDataEntity();
            List<DynamicObject> entryentity = resouceBill.getDynamicObjectCollection("entryentity");
            int index = 1;// 用于记录编辑行数
            // Stays 0 when the field is neither a reference nor a Long; 0 is then looked up like
            // any other key.
            Long costAccountId = 0L;
            if (resouceBill.get("costaccount") instanceof DynamicObject) {
                costAccountId = resouceBill.getLong("costaccount.id");
            } else if (resouceBill.get("costaccount") instanceof Long) {
                costAccountId = resouceBill.getLong("costaccount");
            }
            // Each distinct account loads its period once; a null period later skips the book date
            // check for that bill.
            if (!costAccountPeriodMap.containsKey(costAccountId)) {
                long currentPeriod = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
                costAccountPeriodMap.put(costAccountId,
                        BusinessDataServiceHelper.loadSingle(currentPeriod, "bd_period"));
            }
            // 成本账簿的当前期间。
            DynamicObject currentPeriod = costAccountPeriodMap.get(costAccountId);

            // Ids are deduplicated so the query below fetches each cost object once; a non-null
            // value of another type adds id 0.
            Set<Long> costObjectIds = new HashSet<>(16);
            for (DynamicObject entry : entryentity) {
                Object costObject = entry.get("costobject");
                if (costObject == null) {
                    continue;
                }
                long costObjectId = 0;
                if (costObject instanceof DynamicObject) {
                    costObjectId = entry.getDynamicObject("costobject").getLong("id");
                } else if (costObject instanceof Long) {
                    costObjectId = Long.parseLong(String.valueOf(costObject));
                }

                costObjectIds.add(costObjectId);
            }

            // 序列号须为4位或4位以内的正整数
            String processSeqStr = resouceBill.getString("processseq");
            // The pattern accepts 1 to 4 digits that are not all zeros: "12" and "0012" pass,
            // while "0000", "12345" and "1a" fail. An empty value is not checked.
            if (!CadEmptyUtils.isEmpty(processSeqStr) && !processSeqStr.matches("^(?!0+$)\\d{1,4}$")) {
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("序列号“%s”不合法，请输入4位或4位以内的正整数。",
                                        "ResourceUseSaveOpValidate_0", "macc-pct"),
                                processSeqStr));
            }
            // Checked with the same rule as the sequence number.
            String operationNoStr = resouceBill.getString("operationno");
            // 工序号须为4位或4位以内的正整数
            if (!CadEmptyUtils.isEmpty(operationNoStr) && !operationNoStr.matches("^(?!0+$)\\d{1,4}$")) {
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("工序号“%s”不合法，请输入4位或4位以内的正整数。",
                                        "ResourceUseSaveOpValidate_1", "macc-pct"),
                                operationNoStr));
            }
            // 查询成本核算对象基本信息
            QFilter qFilter = new QFilter("id", "in", costObjectIds);
            // Runs once per bill, even when costObjectIds is empty.
            DataSet costObjectInfo = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject",
                    "id,bookdate", qFilter.toArray(), null);
            Map<Long, Date> costInfoMap = new HashMap<>(16);
            costObjectInfo.forEach(s -> {
                Date date = costInfoMap.put(s.getLong("id"), s.getDate("bookdate"));
            });
            // The DataSet is closed after iteration to release it.
            costObjectInfo.close();
            for (DynamicObject entry : entryentity) {
                // The work hour unit may be a reference object or a raw id; an id of 0 counts as
                // missing in the hour check below.
                Long workHourid = 0L;
                if (entry.get("workhour") instanceof DynamicObject) {
                    workHourid = entry.getLong("workhour.id");
                } else {
                    workHourid = entry.getLong("workhour");
                }
                if (currentPeriod != null && entry.get("costobject") != null) {
                    // Rows with no cost object skip only the book date check; the work hour
                    // check and the row counter increment still run.
                    Object costObject = entry.get("costobject");
                    long costObjectId = 0;
                    if (costObject instanceof DynamicObject) {
                        costObjectId = entry.getDynamicObject("costobject").getLong("id");
                    } else if (costObject instanceof Long) {
                        costObjectId = Long.parseLong(String.valueOf(costObject));
                    }

                    // 成本核算对象的记账日期不能晚于当前期间结束日期
                    Date endDate = currentPeriod.getDate("enddate");
                    Date bookDate = costInfoMap.get(costObjectId);
                    // Compares against the end of the period's last day, so a book date on the end
                    // date itself passes: with an end date of 31 Jan, 31 Jan 18:00 passes and 1
                    // Feb fails.
                    if (endDate != null && bookDate != null && bookDate.getTime() > DateUtils.getDayEndTime(endDate)
                            .getTime()) {
                        this.addFatalErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                                "导入失败，成本核算对象记账日期大于当前期间结束日期。",
                                                "ResourceUseSaveOpValidate_2", "macc-pct"),
                                        index));
                    }
                }

                // 实际工时不为0，且该生产费用对象工时单位为null，则保存时加提示，不允许保存
                BigDecimal facthour = entry.getBigDecimal("facthour");
                // A zero actual hour passes whatever the unit; e.g. 2.5 hours with work hour id 0
                // adds a fatal error naming the current row.
                if (facthour.compareTo(BigDecimal.ZERO) != 0 && CadEmptyUtils.isEmpty(workHourid)) {
                    this.addFatalErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString(
                                            "保存失败，明细信息第%d行，录入了实际工时，工时单位不能为空。",
                                            "ResourceUseSaveOpValidate_3", "macc-pct"),
                                    index));
                }
                // The counter is 1-based and advances for every row, including rows without a cost
                // object, so it matches the row's position in the detail list.
                index++;
            }

            // Excel引入时，校验生产组织是否和核算组织有委托关系
            String source = dataEntity.getDataEntity().getString("source");
            Long manuorgId = 0L;
            if (resouceBill.get("manuorg") instanceof DynamicObject) {
                manuorgId = resouceBill.getLong("manuorg.id");
            } else {
                manuorgId = resouceBill.getLong("manuorg");
            }
            // Checked only for Excel-imported bills that carry a manufacturing org.
            if ("EXCEL".equalsIgnoreCase(source) && !CadEmptyUtils.isEmpty(manuorgId)) {
                // The accounting org is read as a reference object here, unlike the other fields.
                Long accountOrg = (Long) resouceBill.getDynamicObject("org").getPkValue();
                if (!orgManuOrgMap.containsKey(accountOrg)) {
                    List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrg,
                            "sca_resourceuse");
                    orgManuOrgMap.put(accountOrg, manuorgList);
                }
                List<Long> manuorgList = orgManuOrgMap.get(accountOrg);
                // A null list from the helper is treated like an empty one, so the bill fails.
                if (manuorgList == null || !manuorgList.contains(manuorgId)) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                            "导入失败，生产组织与核算组织没有委托关系，不能导入。",
                            "ResourceUseSaveOpValidate_4", "macc-pct"));
                }
            }
        }
        orgManuOrgMap.clear();
        costAccountPeriodMap.clear();
    }
}
