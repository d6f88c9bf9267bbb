// Stand-in for the shared cost library's ScaCalcDiffSendCalHelper.
package kd.macc.cad.common.helper;

public class ScaCalcDiffSendCalHelper {

    /** The cost account's "reduction" cost parameter. */
    public static boolean getCostparamReduct(Long costAccountId) {
        throw new UnsupportedOperationException("ScaCalcDiffSendCalHelper.getCostparamReduct");
    }
}
