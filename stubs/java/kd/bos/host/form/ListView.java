// The in-process host stand-in: an open list of a bill form, with its filter panel, rows and selection.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.op.OperationRunner;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The list of a bill form, running the form's list plug-ins. Opening: initialize,
 * registerListener, beforeCreateListColumns, filterContainerInit (one CommonFilterColumn per
 * "filterFields" entry), the rows (setFilter and the query), beforeBindData, afterBindData; each
 * later reload of the rows (refresh, search) binds them again. The rows are the query of the
 * entity with the filter panel's values (field in values) and the QFilters the plug-ins add in
 * setFilter.
 */
public class ListView extends FormView implements IListView {

    private final IListModel listModel = new ListModel();
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private List<QFilter> lastFilters = new ArrayList<>();
    private String lastOrderBy;

    ListView(FormMeta meta, ListShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId(meta.getFormId());
        }
    }

    @Override
    protected List<String> pluginClassNames() {
        return meta.getListPlugins();
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void loadData() {
        if (meta.getEntity() == null) {
            throw new IllegalStateException("Form " + meta.getFormId() + " names no entity, it has no list");
        }
        for (String field : meta.getListFields()) {
            columns.add(new ListColumn(field));
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(columnsArgs));

        for (String field : meta.getFilterFields()) {
            CommonFilterColumn column = new CommonFilterColumn();
            column.setFieldName(field);
            filterColumns.add(column);
        }
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(
                new FilterContainerInitEvent(this, filterColumns));
        fireList(p -> p.filterContainerInit(initArgs));
        for (FilterColumn column : filterColumns) {
            putValues(column.getFieldName(), defaults(column));
        }
        // The grid holds its rows when the plug-ins bind (beforeBindData may read and fill cells).
        loadRows();
    }

    @Override
    protected String mainToolbarKey() {
        for (Map.Entry<String, String> e : meta.getControls().entrySet()) {
            if ("toolbar".equalsIgnoreCase(e.getValue())) {
                return e.getKey();
            }
        }
        return "toolbarap";
    }

    @Override
    protected String defaultControlType(String key) {
        if (key.equals(billListKey())) {
            return "billlist";
        }
        return key.equals(mainToolbarKey()) ? "toolbar" : null;
    }

    /** Key of the list grid: the billlist control of the metadata, else "billlistap". */
    String billListKey() {
        for (Map.Entry<String, String> e : meta.getControls().entrySet()) {
            if ("billlist".equalsIgnoreCase(e.getValue())) {
                return e.getKey();
            }
        }
        return "billlistap";
    }

    // ---------------------------------------------------------------- IListView

    @Override
    public IListModel getListModel() {
        return listModel;
    }

    private final class ListModel implements IListModel {
        @Override
        public MainEntityType getDataEntityType() {
            return EntityMetadataCache.getDataEntityType(meta.getEntity());
        }
    }

    // ---------------------------------------------------------------- rows

    /** Reloads the rows (setFilter, query) and binds them again (beforeBindData, afterBindData); clears the selection. */
    public void refresh() {
        action(() -> {
            loadRows();
            // The reloaded rows are bound again: the plug-ins' bind events fire.
            EventObject e = new EventObject(this);
            fire(p -> p.beforeBindData(e));
            fire(p -> p.afterBindData(e));
        });
    }

    /** setFilter on the list plug-ins, then the query; clears the selection. */
    private void loadRows() {
        action(() -> {
            List<QFilter> filters = new ArrayList<>();
            for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
                if (!e.getValue().isEmpty()) {
                    String property = filterProperty(e.getKey());
                    filters.add(new QFilter(property, "in", typed(property, e.getValue())));
                }
            }
            BillList grid = getControl(billListKey());
            SetFilterEvent event = new SetFilterEvent(grid, filters, null, null);
            fireList(p -> p.setFilter(event));
            List<QFilter> all = new ArrayList<>(event.getQFilters());
            if (event.getMainOrgQFilter() != null) {
                all.add(event.getMainOrgQFilter());
            }
            lastFilters = all;
            lastOrderBy = event.getOrderBy();
            rows = QueryServiceHelper.query(meta.getEntity(), selectFields(), all.toArray(new QFilter[0]), lastOrderBy);
            selection.clear();
        });
    }

    private String selectFields() {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        EntityShape shape = EntityShape.of(meta.getEntity());
        for (String f : new String[]{"billno", "billstatus"}) {
            if (shape.field(f) != null) {
                fields.add(f);
            }
        }
        for (IListColumn column : columns) {
            String key = column.toString();
            if (!fields.contains(key)) {
                fields.add(key);
            }
        }
        return String.join(",", fields);
    }

    /** A "x.name" column offering combo items (ids) filters on "x.id"; others on the column. */
    private String filterProperty(String fieldName) {
        if (fieldName.endsWith(".name")) {
            for (FilterColumn column : filterColumns) {
                if (column.getFieldName().equals(fieldName) && column instanceof CommonFilterColumn
                        && !((CommonFilterColumn) column).getComboItems().isEmpty()) {
                    return fieldName.substring(0, fieldName.length() - ".name".length()) + ".id";
                }
            }
        }
        return fieldName;
    }

    /** Values of id-like filter fields become longs; others stay as given. */
    private List<Object> typed(String fieldName, List<Object> values) {
        String base = fieldName.split("\\.")[0];
        EntityShape.Field field = EntityShape.of(meta.getEntity()).field(base);
        boolean idLike = fieldName.equals("id") || fieldName.endsWith(".id")
                || (field != null && (field.isRef() || field.property() instanceof kd.bos.entity.property.LongProp
                || field.property() instanceof kd.bos.entity.property.IntegerProp));
        List<Object> typed = new ArrayList<>();
        for (Object v : values) {
            if (idLike && v instanceof String && ((String) v).trim().matches("-?\\d+")) {
                typed.add(Long.valueOf(((String) v).trim()));
            } else {
                typed.add(v);
            }
        }
        return typed;
    }

    // ---------------------------------------------------------------- harness: filter panel

    /**
     * Searches with chosen filter values (key: a filter field as in "filterFields", e.g. "org.id",
     * or its first part "org"; value: one value or a collection; null clears): fires
     * filterContainerSearchClick with the values of every filter field, a cleared one with none
     * ({"customfilter": [{"FieldName": [field], "Value": [values as strings]}, ...]}), then
     * refreshes the rows. A column whose default the plug-ins changed during the event
     * (re-initialised panel) takes its new default.
     */
    public DynamicObjectCollection search(Map<String, ?> chosen) {
        action(() -> {
            for (Map.Entry<String, ?> e : chosen.entrySet()) {
                putValues(filterField(e.getKey()), toList(e.getValue()));
            }
            Map<FilterColumn, List<Object>> before = new HashMap<>();
            for (FilterColumn column : filterColumns) {
                before.put(column, defaults(column));
            }
            List<Map<String, List<Object>>> customFilter = new ArrayList<>();
            // every filter field is sent; a cleared one with no values
            for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
                Map<String, List<Object>> one = new HashMap<>();
                one.put("FieldName", new ArrayList<>(Collections.singletonList(e.getKey())));
                List<Object> texts = new ArrayList<>();
                for (Object v : e.getValue()) {
                    texts.add(String.valueOf(v));
                }
                one.put("Value", texts);
                customFilter.add(one);
            }
            Map<String, List<Map<String, List<Object>>>> values = new HashMap<>();
            values.put("customfilter", customFilter);
            FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(this, values));
            fireList(p -> p.filterContainerSearchClick(args));
            for (FilterColumn column : filterColumns) {
                List<Object> now = defaults(column);
                if (!Objects.equals(before.get(column), now)) {
                    putValues(column.getFieldName(), now);
                }
            }
            refresh();
        });
        return rows;
    }

    private String filterField(String key) {
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().equals(key)) {
                return key;
            }
        }
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().startsWith(key + ".")) {
                return column.getFieldName();
            }
        }
        throw new IllegalArgumentException("List " + meta.getFormId() + " has no filter field " + key
                + " (filterFields: " + meta.getFilterFields() + ")");
    }

    private void putValues(String field, List<Object> values) {
        filterValues.put(field, values);
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            Collections.addAll(list, (Object[]) value);
        } else if (value != null && !"".equals(value)) {
            list.add(value);
        }
        return list;
    }

    private static List<Object> defaults(FilterColumn column) {
        List<Object> values = new ArrayList<>();
        if (column instanceof CommonFilterColumn) {
            CommonFilterColumn common = (CommonFilterColumn) column;
            if (common.getDefaultValues() != null && common.getDefaultValues().length > 0) {
                Collections.addAll(values, common.getDefaultValues());
            } else if (common.getDefaultValue() != null && !common.getDefaultValue().isEmpty()) {
                values.add(common.getDefaultValue());
            }
        }
        return values;
    }

    /**
     * F7 on a filter panel field (e.g. "costcenter.id"): fires filterContainerBeforeF7Select on the
     * list plug-ins and returns the ids the selector would offer (the referenced entity's rows that
     * match the filters the plug-ins added).
     */
    public List<Object> filterF7(String fieldName) {
        EntityShape.Field field = EntityShape.of(meta.getEntity()).field(fieldName.split("\\.")[0]);
        if (field == null || !field.isRef()) {
            throw new IllegalArgumentException(meta.getEntity() + "." + fieldName + " is not a reference field");
        }
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        action(() -> fireList(p -> p.filterContainerBeforeF7Select(event)));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(field.refEntity(), "id", event.getQfilters().toArray(new QFilter[0]))) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    /** The filter panel's columns as the plug-ins left them (combo items, defaults). */
    public List<FilterColumn> getFilterColumns() {
        return Collections.unmodifiableList(filterColumns);
    }

    /** The column of that field name (or first part of it). */
    public CommonFilterColumn getFilterColumn(String key) {
        String field = filterField(key);
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().equals(field)) {
                return (CommonFilterColumn) column;
            }
        }
        throw new IllegalStateException(field);
    }

    /** The values the filter panel searches with now, per field. */
    public Map<String, List<Object>> getFilterValues() {
        return Collections.unmodifiableMap(filterValues);
    }

    /** The QFilters of the last query (panel values and the plug-ins' setFilter filters). */
    public List<QFilter> getLastFilters() {
        return Collections.unmodifiableList(lastFilters);
    }

    public String getLastOrderBy() {
        return lastOrderBy;
    }

    /** The columns the list shows (after beforeCreateListColumns). */
    public List<IListColumn> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    // ---------------------------------------------------------------- harness: rows and selection

    /** The rows of the last query: id, billno/billstatus when the entity has them, and the list fields. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Primary keys of the rows, in order. */
    public List<Object> getRowPks() {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    /** Selects the rows at these indexes (replacing the selection). */
    public ListSelectedRowCollection select(int... rowIndexes) {
        selection.clear();
        for (int index : rowIndexes) {
            selection.add(selectedRow(index));
        }
        return selection;
    }

    /** Selects the rows with these primary keys (replacing the selection). */
    public ListSelectedRowCollection selectPks(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            int index = indexOf(pk);
            if (index < 0) {
                throw new IllegalArgumentException("List " + meta.getFormId() + " shows no row with id " + pk);
            }
            selection.add(selectedRow(index));
        }
        return selection;
    }

    /** Selects every row. */
    public ListSelectedRowCollection selectAll() {
        selection.clear();
        for (int i = 0; i < rows.size(); i++) {
            selection.add(selectedRow(i));
        }
        return selection;
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    private ListSelectedRow selectedRow(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setRowKey(index);
        if (EntityShape.of(meta.getEntity()).field("billstatus") != null) {
            selected.setBillStatus(row.getString("billstatus"));
        }
        return selected;
    }

    /** The live selection (what the list grid reports as selected). */
    public ListSelectedRowCollection getSelection() {
        return selection;
    }

    /** Every row of the list as selected-row entries. */
    public ListSelectedRowCollection getAllRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            all.add(selectedRow(i));
        }
        return all;
    }

    /**
     * Clicks a hyperlink cell of the list: billListHyperLinkClick on the list plug-ins; unless
     * cancelled the list shows the row's bill (beforeShowBill, then showForm; status EDIT).
     */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        action(() -> {
            ListSelectedRow row = selectedRow(rowIndex);
            BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(getControl(billListKey()), fieldName,
                    rowIndex, row);
            HyperLinkClickArgs args = new HyperLinkClickArgs(event);
            fireList(p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                showBill(row.getPrimaryKeyValue(), OperationStatus.EDIT);
            }
        });
    }

    // ---------------------------------------------------------------- operations

    @Override
    protected ListSelectedRowCollection selectedForOperation() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    /** Operations on bills need a selection; without one the person is told so and nothing runs. */
    @Override
    protected boolean checkBeforeOperation(FormMeta.OperationMeta op, FormOperate formOperate) {
        switch (op.getType()) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
            case "modify":
                if (formOperate.getListSelectedData().isEmpty()) {
                    showTipNotification("请选择要执行的数据。");
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * new: shows the bill (ADDNEW) after beforeShowBill; modify: shows the first selected bill
     * (EDIT); refresh; close; otherwise the operation pipeline on the selected bills loaded from
     * the store (the rows are reloaded after afterDoOperation).
     */
    @Override
    protected OperationResult doOperation(FormMeta.OperationMeta op, FormOperate formOperate) {
        switch (op.getType()) {
            case "new":
                showBill(null, OperationStatus.ADDNEW);
                return null;
            case "modify":
                showBill(formOperate.getListSelectedData().get(0).getPrimaryKeyValue(), OperationStatus.EDIT);
                return null;
            case "refresh":
                refresh();
                return null;
            case "close":
                close();
                return null;
            case "importdata":
                // The import dialog of the list's bill; Imports runs what a person imports there.
                FormShowParameter start = new FormShowParameter();
                start.setFormId(Imports.START_FORM);
                start.setAppId(parameter.getAppId());
                start.setCustomParam("BillFormId", meta.getFormId());
                showForm(start);
                return null;
            default:
                Object[] pks = formOperate.getListSelectedData().getPrimaryKeyValues();
                List<DynamicObject> data = new ArrayList<>();
                for (Object pk : pks) {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, meta.getEntity());
                    if (bill != null) {
                        data.add(bill);
                    }
                }
                return OperationRunner.execute(meta.getFormId(), op.getKey(),
                        data.toArray(new DynamicObject[0]), formOperate.getOption());
        }
    }

    /** After a pipeline operation (and afterDoOperation) the list reloads its rows. */
    @Override
    protected void afterOperation(FormMeta.OperationMeta op, OperationResult result) {
        switch (op.getType()) {
            case "new":
            case "modify":
            case "refresh":
            case "close":
                return;
            default:
                if (result != null) {
                    refresh();
                }
        }
    }

    /** Shows the list's bill form: beforeShowBill on the list plug-ins, then showForm. */
    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(meta.getFormId());
        bill.setPkId(pk);
        bill.setStatus(status);
        bill.setAppId(parameter.getAppId());
        bill.setParentFormId(meta.getFormId());
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fireList(p -> p.beforeShowBill(event));
        showForm(bill);
    }

    /** A list column; its toString is its field key. */
    private static final class ListColumn implements IListColumn {

        private final String key;
        private boolean fixed;

        ListColumn(String key) {
            this.key = key;
        }

        @Override
        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
