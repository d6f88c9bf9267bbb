// Stand-in for the shared cost library's TransferResult.
package kd.macc.cad.business.config.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TransferResult {

    // Per config: source bill -> target bill.
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new HashMap<>();

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }
}
