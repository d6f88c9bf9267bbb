// Stand-in for the shared cost library's TransferResult.
package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** What a collection run made: per config, source bill (or source row) to its new target bill; and the rows it could not collect. */
public class TransferResult {

    // Per config: source bill -> target bill.
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new LinkedHashMap<>();

    private final List<Failure> failures = new ArrayList<>();

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }

    /** Source rows that could not be collected, with the reason. */
    public List<Failure> getFailures() {
        return failures;
    }

    /** A source row that was not collected. */
    public record Failure(String srcBillType, long srcBillId, String srcBillNo, String message) {
    }
}
