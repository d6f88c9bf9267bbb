// Stand-in for the host platform's CodeRuleServiceHelper.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    /** The next count bill numbers of the entity's code rule. */
    public static String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId, int count) {
        throw new UnsupportedOperationException("CodeRuleServiceHelper.getBatchNumber");
    }
}
