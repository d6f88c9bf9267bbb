// Stand-in for the shared cost library's SubElementHelper.
package kd.macc.cad.common.helper;

public class SubElementHelper {

    /** The default {sub-element id, element id} of the org for the element type. */
    public static Long[] getDefSubEleAndEleId(Long orgId, String type) {
        throw new UnsupportedOperationException("SubElementHelper.getDefSubEleAndEleId");
    }
}
