// Stand-in for the shared cost library's AbstractCalcCheckAction.
package kd.macc.cad.common.check;

public abstract class AbstractCalcCheckAction {

    // Given by the check framework when it creates the action.
    private CalcCheckContext context;

    public CalcCheckContext getContext() {
        return context;
    }

    public void setContext(CalcCheckContext context) {
        this.context = context;
    }

    public abstract void execute();
}
