// Stand-in for the shared cost library's BaseContentDiffCheckAction.
package kd.macc.cad.business.check;

import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;

public abstract class BaseContentDiffCheckAction extends AbstractSingleCalcCheckAction {

    // Bill types to reconcile against their sources, e.g. "PCT_MATALLOC".
    protected abstract String[] getCheckBills();

    // Compares the collected bills with their source bills in the store.
    @Override
    protected void doCheck() {
        throw new UnsupportedOperationException("BaseContentDiffCheckAction.doCheck");
    }
}
