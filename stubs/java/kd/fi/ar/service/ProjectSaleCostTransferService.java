// Stand-in for the fi/ar app's ProjectSaleCostTransferService (called by name through DispatchServiceHelper).
package kd.fi.ar.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Confirmed sales revenue of projects: the audited revenue confirmations (ar_revenueconfirm). */
public class ProjectSaleCostTransferService {

    /**
     * Price-tax total of the audited revenue confirmations of the orgs ("orgIds") dated up to
     * "date", per WBS ("wbsIds") or, without WBS ids, per project ("projectIds"). Ids without any
     * confirmation are absent from the map.
     */
    public Map<Long, BigDecimal> queryConfirmedPriceTax(Map<String, Object> param) {
        Collection<?> wbsIds = (Collection<?>) param.get("wbsIds");
        boolean byWbs = wbsIds != null && !wbsIds.isEmpty();
        String key = byWbs ? "wbs" : "project";
        Collection<?> ids = byWbs ? wbsIds : (Collection<?>) param.get("projectIds");
        Map<Long, BigDecimal> amounts = new HashMap<>();
        if (ids == null || ids.isEmpty()) {
            return amounts;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter(key, "in", ids));
        if (param.get("orgIds") != null) {
            filters.add(new QFilter("org", "in", param.get("orgIds")));
        }
        if (param.get("date") != null) {
            filters.add(new QFilter("bizdate", "<=", param.get("date")));
        }
        for (DynamicObject row : QueryServiceHelper.query("ar_revenueconfirm", key + ".id id,confirmpricetax",
                filters.toArray(new QFilter[0]))) {
            amounts.merge(row.getLong("id"), row.getBigDecimal("confirmpricetax"), BigDecimal::add);
        }
        return amounts;
    }
}
