// The in-process host stand-in: harness entry points to open forms and lists as a person would.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Opens forms from their metadata (classpath forms/<formId>.json). A form without metadata can
 * be shown (a view records the parameter) but not opened.
 */
public final class Forms {

    private Forms() {
    }

    /** A new bill (status ADDNEW) with these custom params. */
    public static BillView openBill(String formId, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return (BillView) open(parameter);
    }

    /** The stored bill with this primary key (status EDIT). */
    public static BillView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return (BillView) open(parameter);
    }

    /** The list of the bill form formId, with these custom params. */
    public static ListView openList(String formId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return (ListView) open(parameter);
    }

    /** A form (dynamic, bill, ...) with these custom params. */
    public static FormView openForm(String formId, Map<String, Object> customParams) {
        String type = FormMeta.get(formId).getType();
        FormShowParameter parameter = "bill".equals(type) || "base".equals(type) ? new BillShowParameter()
                : new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter);
    }

    /** Opens what the parameter describes (e.g. one a view showed), without a parent. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            String formId = list.getBillFormId() != null ? list.getBillFormId() : list.getFormId();
            FormMeta meta = FormMeta.get(formId);
            if (list.getCaption() == null) {
                list.setCaption((meta.getCaption() != null ? meta.getCaption() : formId) + "列表");
            }
            view = new ListView(meta, list, parent);
        } else {
            FormMeta meta = FormMeta.get(parameter.getFormId());
            switch (meta.getType()) {
                case "bill":
                case "base":
                    view = new BillView(meta, parameter, parent);
                    break;
                case "report":
                    view = new ReportFormView(meta, parameter, parent);
                    break;
                default:
                    view = new FormView(meta, parameter, parent);
                    break;
            }
        }
        view.open();
        return view;
    }

    /**
     * The ids the selector of an F7 event would offer: the referenced entity queried with the
     * lookup's filter and QFilters; none when the F7 was cancelled.
     */
    public static List<Object> candidateIds(BeforeF7SelectEvent event) {
        List<Object> ids = new ArrayList<>();
        if (event.isCancel()) {
            return ids;
        }
        ListShowParameter lookup = (ListShowParameter) event.getFormShowParameter();
        ListFilterParameter filter = lookup.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        if (filter.getFilter() != null) {
            filters.add(filter.getFilter());
        }
        String entity = lookup.getBillFormId() != null ? lookup.getBillFormId() : lookup.getFormId();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.getPkValue());
        }
        return ids;
    }
}
