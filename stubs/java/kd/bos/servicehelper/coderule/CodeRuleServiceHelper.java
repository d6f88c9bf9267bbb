// Stand-in for the host platform's CodeRuleServiceHelper.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.op.CodeRules;

public class CodeRuleServiceHelper {

    /** The next count bill numbers of the entity's code rule (one counter per entity in the store). */
    public static String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId, int count) {
        // dataEntity and orgId are ignored here, unlike the platform's code rules.
        return CodeRules.next(entityName, count);
    }
}
