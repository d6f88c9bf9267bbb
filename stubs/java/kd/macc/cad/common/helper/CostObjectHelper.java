// Stand-in for the shared cost library's CostObjectHelper.
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost-object rules (cad_costobjectrule): per accounting org and cost center (0: the org's
 * default) and app, the source-row field (project or WBS) by which a collected row finds its
 * cost object, and the calculation dimension the rule belongs to.
 */
public class CostObjectHelper {

    /** The enabled rules of the org for the cost centers (and its default rule), keyed by cost center id ("0": default). */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, Long costAccountId, List<Long> costCenterIds,
            String appNum) {
        Map<String, DynamicObject> rules = new HashMap<>();
        Set<Long> centers = new LinkedHashSet<>();
        centers.add(0L);
        if (costCenterIds != null) {
            centers.addAll(costCenterIds);
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costcenter", "in", centers);
        filter.and("appnum", "=", appNum);
        filter.and("enable", "=", true);
        for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule",
                "number,name,org,costcenter,caldimension,matchfield,appnum,enable", new QFilter[]{filter}, "number")) {
            rules.putIfAbsent(String.valueOf(rule.getLong("costcenter_id")), rule);
        }
        return rules;
    }

    /** The calculation dimensions of the rules that apply to the cost centers (their own or the default). */
    public static Set<Long> getCalDimensionIds(Long orgId, List<Long> costCenterIds, Map<String, DynamicObject> rulesMap) {
        Set<Long> ids = new LinkedHashSet<>();
        if (rulesMap == null) {
            return ids;
        }
        if (rulesMap.containsKey("0")) {
            ids.add(rulesMap.get("0").getLong("caldimension_id"));
        }
        if (costCenterIds != null) {
            for (Long center : costCenterIds) {
                DynamicObject rule = rulesMap.get(String.valueOf(center));
                if (rule != null) {
                    ids.add(rule.getLong("caldimension_id"));
                }
            }
        }
        ids.remove(0L);
        return ids;
    }

    /**
     * The audited cost object of the org and cost account (or of none) whose match field (project
     * without WBS, or WBS) holds the value; in the project app a project-cost one. Null when none.
     */
    public static Long findCostObject(Long orgId, Long costAccountId, String appNum, String field, long value) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "in", new Long[]{0L, costAccountId});
        filter.and("billstatus", "=", "C");
        filter.and(field, "=", value);
        if ("projectnumber".equals(field)) {
            filter.and("wbs", "is null", null);
        }
        if ("pct".equals(appNum)) {
            filter.and("ispct", "=", true);
        }
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_costobject", new QFilter[]{filter}, "number", 1);
        return ids.isEmpty() ? null : (Long) ids.get(0);
    }
}
