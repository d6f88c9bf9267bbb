/*
 * Lists the states a calculation record result can take, each with a string code "1" to "7" and a
 * display name from a MultiLangEnumBridge. Codes are turned back into constants by getEnumByValue,
 * and the predicates group the states so callers test success, failure, running, not started or
 * warning without comparing codes.
 */
package kd.macc.pct.algox;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 执行计算记录结果枚举
 *
 */
public enum CalcReportResultEnum {
    CALCREPORT_NOEXE("1", new MultiLangEnumBridge("未执行", "CalcReportResultEnum_0", "macc-aca-algox")),  // 未执行
	CALCREPORT_RUNNING("2", new MultiLangEnumBridge("执行中", "CalcReportResultEnum_1", "macc-aca-algox")),   // 执行中
	CALCREPORT_FAIL("3", new MultiLangEnumBridge("失败", "CalcReportResultEnum_2", "macc-aca-algox")),   // 失败
	CALCREPORT_SUC("4", new MultiLangEnumBridge("成功", "CalcReportResultEnum_3", "macc-aca-algox")),  // 成功
	CALCREPORT_PASS("5", new MultiLangEnumBridge("通过", "CalcReportResultEnum_4", "macc-aca-algox")),  // 通过
	CALCREPORT_NOPASS("6", new MultiLangEnumBridge("不通过", "CalcReportResultEnum_5", "macc-aca-algox")), // 不通过
	CALCREPORT_TIP("7", new MultiLangEnumBridge("提醒", "CalcReportResultEnum_6", "macc-aca-algox"));//提醒

	private String value;
	private MultiLangEnumBridge bridge = null;

	CalcReportResultEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

	public String getValue() {
		return this.value;
	}
    /**
     * The name is loaded through the bridge on every call instead of being stored as text.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Scans values() in order; an unknown code such as "8", or null, matches nothing and throws
     * KDBizException instead of returning null.
     */
    public static CalcReportResultEnum getEnumByValue(String value) {
        for(CalcReportResultEnum resultEnum : CalcReportResultEnum.values()) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report result enum property error: " + value);
    }

    /**
     * 是否成功
     */
    public boolean isSuccess() {
        // A plain success and a passed check both count as success; the warning state TIP falls in
        // neither success nor failure.
        return this == CalcReportResultEnum.CALCREPORT_SUC || this == CalcReportResultEnum.CALCREPORT_PASS;
    }

    /**
     * 是否失败
     */
    public boolean isFailed() {
        // A plain failure and a failed check both count as failure.
        return this == CalcReportResultEnum.CALCREPORT_FAIL || this == CalcReportResultEnum.CALCREPORT_NOPASS;
    }

    /**
     * 是否执行中
     */
    public boolean isRunning() {
        return this == CalcReportResultEnum.CALCREPORT_RUNNING;
    }

    /**
     * 是否未执行
     */
    public boolean isNotStarted() {
        return this == CalcReportResultEnum.CALCREPORT_NOEXE;
    }

    /**
     * 是否提醒
     */
    public boolean isWarning() {
        return this == CalcReportResultEnum.CALCREPORT_TIP;
    }
}
