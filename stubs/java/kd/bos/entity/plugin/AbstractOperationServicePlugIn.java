// Stand-in for the host platform's AbstractOperationServicePlugIn.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Base of operation service plug-ins; the hooks do nothing unless overridden. The operation
 * runtime creates one instance per operation call and hands it the call's option.
 */
public abstract class AbstractOperationServicePlugIn {

    private OperateOption option = OperateOption.create();

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    /** Adds the fields the operation must load. */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
