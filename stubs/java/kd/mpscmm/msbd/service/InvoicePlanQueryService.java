// Stand-in for the mpscmm/msbd app's InvoicePlanQueryService (called by name through DispatchServiceHelper).
package kd.mpscmm.msbd.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Planned invoicing of projects: the invoice plan rows (msbd_invoiceplan). */
public class InvoicePlanQueryService {

    /**
     * Planned invoice amount per WBS (when WBS ids are given: rows {wbsId, invoiceAmount}) or per
     * project (rows {projectId, invoiceAmount}). Ids without a plan give no row.
     */
    public List<Map<String, Object>> sumAmountByWbsOrProject(Collection<Long> projectIds, Collection<Long> wbsIds) {
        boolean byWbs = wbsIds != null && !wbsIds.isEmpty();
        String key = byWbs ? "wbs" : "project";
        Collection<Long> ids = byWbs ? wbsIds : projectIds;
        Map<Long, BigDecimal> amounts = new LinkedHashMap<>();
        if (ids != null && !ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("msbd_invoiceplan", key + ".id id,invoiceamount",
                    new QFilter[]{new QFilter(key, "in", ids)})) {
                amounts.merge(row.getLong("id"), row.getBigDecimal("invoiceamount"), BigDecimal::add);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        amounts.forEach((id, amount) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(byWbs ? "wbsId" : "projectId", id);
            row.put("invoiceAmount", amount);
            rows.add(row);
        });
        return rows;
    }
}
