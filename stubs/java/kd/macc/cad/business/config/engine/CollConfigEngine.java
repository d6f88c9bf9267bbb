// Stand-in for the shared cost library's CollConfigEngine.
package kd.macc.cad.business.config.engine;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

// Collection-config engine: turns source bills into target collection bills by the configured rules.
public class CollConfigEngine {

    public static CollConfigEngine buildEngine(Long orgId, Long costAccountId, Long periodId, Long[] manuOrgIds,
            Long[] costCenterIds, String targetEntity, Map<String, DynamicObject> costObjectRules, String appNum) {
        throw new UnsupportedOperationException("CollConfigEngine.buildEngine");
    }

    public TransferResult getTargetDynamicObject(Long[] srcBillIds, QFilter srcFilter, Map<String, Object> params) {
        throw new UnsupportedOperationException("CollConfigEngine.getTargetDynamicObject");
    }
}
