// Stand-in for the shared cost library's CalcSettleHelper.
package kd.macc.cad.business.settle.common;

import java.util.List;

public class CalcSettleHelper {

    // Enabled check-item ids for a calc type; read from the store.
    public static List<Long> getCheckitemIds(String calcType, String appnum) {
        throw new UnsupportedOperationException("CalcSettleHelper.getCheckitemIds");
    }
}
