/*
 * Fixed cost driver ids, each given both as a Long and as a String for code that compares ids as
 * text.
 */
package kd.macc.pct.common.constants;

public class CommonConstant {

    // 固定实际工时成本动因
    public static final Long ACTUAL_HOUR_PCT = 2427019086694706176L;
    /**
     * Same digits as ACTUAL_HOUR_PCT; the two forms must change together.
     */
    public static final String ACTUAL_HOUR_PCT_STR = "2427019086694706176";

    // 固定人工工时成本动因
    public static final Long HUMAN_HOUR_PCT = 2427018949012605952L;
    public static final String HUMAN_HOUR_PCT_STR = "2427018949012605952";

    // 固定机器工时成本动因
    public static final Long MACHINE_HOUR_PCT = 2427018616748108800L;
    public static final String MACHINE_HOUR_PCT_STR = "2427018616748108800";
}
