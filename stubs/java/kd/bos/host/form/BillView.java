// The in-process host stand-in: an open bill (or base data) form.
package kd.bos.host.form;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;

/**
 * A bill form: a new bill (status ADDNEW, afterCreateNewData) or the one whose pk the parameter
 * names (status EDIT unless the parameter says otherwise). Operations run on the model's data;
 * after a successful save, submit, unsubmit, audit or unaudit the model holds the bill as stored.
 */
public class BillView extends FormView {

    BillView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    @Override
    protected void loadData() {
        if (meta.getEntity() == null) {
            throw new IllegalStateException("Bill form " + meta.getFormId() + " names no entity");
        }
        boolean hasPk = pkOf(parameter) != null;
        if (parameter.getStatus() == null) {
            parameter.setStatus(hasPk ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        }
        super.loadData();
    }

    @Override
    protected OperationResult doOperation(FormMeta.OperationMeta op, FormOperate formOperate) {
        switch (op.getType()) {
            case "new":
                setPk(null);
                parameter.setStatus(OperationStatus.ADDNEW);
                model.createNewData();
                EventObject created = new EventObject(this);
                fire(p -> p.afterCreateNewData(created));
                model.setDataChanged(false);
                rebind();
                return null;
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                if (pk != null && !Long.valueOf(0L).equals(pk)) {
                    model.load(pk);
                    rebind();
                } else {
                    updateView();
                }
                return null;
            case "modify":
                parameter.setStatus(OperationStatus.EDIT);
                return null;
            case "close":
                return super.doOperation(op, formOperate);
            default:
                OperationResult result = super.doOperation(op, formOperate);
                if (result != null && result.isSuccess() && reloads(op.getType())) {
                    Object saved = model.getDataEntity().getPkValue();
                    model.load(saved);
                    setPk(saved);
                    parameter.setStatus(OperationStatus.EDIT);
                }
                return result;
        }
    }

    private static boolean reloads(String type) {
        switch (type) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                return true;
            default:
                return false;
        }
    }

    private void rebind() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    private void setPk(Object pk) {
        if (parameter instanceof BaseShowParameter) {
            ((BaseShowParameter) parameter).setPkId(pk);
        }
    }

    // ---------------------------------------------------------------- harness

    /** The data model (typed). */
    public DataModel getDataModel() {
        return model;
    }
}
