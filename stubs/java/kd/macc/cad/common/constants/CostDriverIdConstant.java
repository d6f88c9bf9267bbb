// Stand-in for the shared cost library's CostDriverIdConstant.
package kd.macc.cad.common.constants;

public class CostDriverIdConstant {

    // Id of the fixed standard-cost driver. The real id is not visible in the callers; this is a
    // plain distinct value.
    public static final Long STANDARD_COST_ACA = 1000000000000000001L;
}
