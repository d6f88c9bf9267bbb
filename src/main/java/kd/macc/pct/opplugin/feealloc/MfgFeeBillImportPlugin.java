/*
 * Prepares imported manufacturing fee rows before they are saved by turning entered codes into
 * database ids. For each row it resolves the period number through the cost account's accounting
 * policy period type. When that works, it switches the period reference to import by id and
 * resolves the cost object the same way, by bill number within the row's org and cost account.
 * Rows whose period cannot be resolved are left as imported; resolved rows are tagged with source
 * type EXCEL.
 */
package kd.macc.pct.opplugin.feealloc;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用导入处理器
 */
public class MfgFeeBillImportPlugin extends BatchImportPlugin {


    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        for (ImportBillData billdata : billdatas) {
            JSONObject data = billdata.getData();
            JSONObject org = (JSONObject)data.get("org");
            JSONObject costaccount = (JSONObject)data.get("costaccount");
            JSONObject period = (JSONObject)data.get("period");
            Long periodId = getPeriodId(org, costaccount, period);
            // A failed period lookup skips the whole row, so its cost object stays unresolved and
            // sourcetype is not set.
            if (periodId == null) {
                // 获取期间失败
                continue;
            }
            // Map.replace with an expected value changes importprop only when it is currently
            // number; the resolved id is then written so the row is matched by id.
            period.replace("importprop", "number", "id");
            period.put("id", periodId);
            JSONObject costObject = (JSONObject) data.get("costobject");
            Long costObjectId = getcostObjectId(org, costaccount, costObject);
            // A cost object that cannot be found keeps its bill number reference rather than
            // failing the row.
            if (!CadEmptyUtils.isEmpty(costObjectId)) {
                costObject.replace("importprop", "billno", "id");
                costObject.put("id", costObjectId);
            }

            data.put("sourcetype", "EXCEL");
        }
    }

    private Long getcostObjectId(JSONObject org, JSONObject costaccount, JSONObject costObject) {
        if (org == null) {
            return null;
        }
        if (costaccount == null) {
            return null;
        }
        if (costObject == null) {
            return null;
        }
        // All three filters must match, so a bill number that exists only under another org or
        // cost account returns null.
        QFilter orgFilter = new QFilter("org.number", "=", org.get("number"));
        QFilter costaccountFilter = new QFilter("costaccount.number", "=", costaccount.get("number"));
        QFilter costObjectFilter = new QFilter("billno", "=", costObject.get("billno"));
        DynamicObject result = QueryServiceHelper.queryOne("cad_costobject", "id", new QFilter[]{orgFilter, costaccountFilter, costObjectFilter});
        if (result == null) {
            return null;
        }
        return result.getLong("id");
    }

    /**
     * 通过编码获取id
     */
    private Long getPeriodId(JSONObject org, JSONObject costaccount, JSONObject period) {
        if (costaccount == null) {
            return null;
        }
        if (period == null) {
            return null;
        }
        Object costaccountNumber = costaccount.get("number");
        Object periodNumber = period.get("number");
        if (costaccountNumber == null || periodNumber == null) {
            return null;
        }
        // 成本账簿
        DynamicObject costaccountObj = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", new QFilter[]{new QFilter("number", "=", costaccountNumber)});
        if (costaccountObj == null) {
            return null;
        }
        long costaccountId = costaccountObj.getLong("id");

        // 成本账簿引用的会计政策中的期间类型id
        DynamicObject pctPeriod = QueryServiceHelper.queryOne("pct_costaccountperiod", "calpolicy.periodtype.id periodtypeid", new QFilter[]{new QFilter("costaccount", "=", costaccountId)});
        if (pctPeriod == null) {
            return null;
        }
        long periodTypeId = pctPeriod.getLong("periodtypeid");
        QFilter qFilter = new QFilter("periodtype", "=", periodTypeId);
        qFilter.and(new QFilter("number", "=", periodNumber));
        DynamicObject result = QueryServiceHelper.queryOne("bd_period", "id", qFilter.toArray());
        if (result == null) {
            return null;
        }
        return result.getLong("id");
    }

}
