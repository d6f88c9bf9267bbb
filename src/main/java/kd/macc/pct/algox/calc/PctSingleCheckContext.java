/*
 * Per-check holder that wraps the run context with a progress step size and a free-form parameter
 * map that checks can use to exchange values.
 */
package kd.macc.pct.algox.calc;

import java.util.HashMap;
import java.util.Map;

public class PctSingleCheckContext {

  private PctCostCalcContext context;
  private int unitProcess = 2; // 每个任务处理的进度，默认2
  private Map<String, Object> params = null;

  public PctSingleCheckContext(PctCostCalcContext context) {
    this.context = context;
    // 按任务类型确定每个任务处理的进度
    switch (context.getTaskType()) {
      case FeeTransCalc:
        unitProcess = 1;
        break;
      case FeeTransCalcCheck:
        unitProcess = 5;
        break;
      default:
        unitProcess = 2;
        break;
    }
    params = new HashMap<>(16);
  }

  public PctCostCalcContext getContext() {
    return context;
  }

  public void setContext(PctCostCalcContext context) {
    this.context = context;
  }

  public int getUnitProcess() {
    return unitProcess;
  }

  public void setUnitProcess(int unitProcess) {
    this.unitProcess = unitProcess;
  }

  /**
   * Returns null for a key that was never added.
   */
  public Object getParam(String key) {
    return params.get(key);
  }

  public void addParam(String key, Object value) {
    params.put(key, value);
  }
}
