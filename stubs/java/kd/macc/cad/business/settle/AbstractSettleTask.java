// Stand-in for the shared cost library's AbstractSettleTask.
package kd.macc.cad.business.settle;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.settle.model.CalcSettleContext;
import kd.macc.cad.business.settle.model.CalcSettleResult;
import kd.macc.cad.business.settle.model.SettleJumpPage;

public abstract class AbstractSettleTask {

    // Set by the settle framework before doExecute runs.
    protected CalcSettleContext context;

    protected Log logger = LogFactory.getLog(getClass());

    public abstract CalcSettleResult doExecute();

    public abstract List<SettleJumpPage> getSourcePageParam();

    // A result with the given status and message; the detail text is not kept by this stand-in.
    protected CalcSettleResult getCalcSettleResult(String status, String msg, String detail) {
        CalcSettleResult result = new CalcSettleResult();
        result.setStatus(status);
        result.setRemark(msg);
        return result;
    }
}
