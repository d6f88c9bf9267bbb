// The in-process host stand-in: an open report form (filter panel, tree, report list) running its query plug-ins.
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * A report form. Its data model holds the filter fields (the form's entity). A search (the filter
 * panel's search, or {@link #search()}) builds a ReportQueryParam whose FilterInfo holds the filter
 * values (references as objects, multi-references as collections of the referenced objects), asks
 * the plug-ins' verifyQuery, fires beforeQuery, loads the tree (tree plug-in, first node selected),
 * runs the list query (query plug-in, with the selected node), builds the columns (form metadata,
 * the query plug-in's getColumns, afterCreateColumn), turns the rows into row objects (reference
 * columns load their objects), fires processRowData and shows the rows in the report list, then
 * fires afterQuery. Form metadata key "report": queryPlugin, treePlugin and columns (a key, or
 * {key, type, entity, children}).
 * <p>
 * The show parameter reaches a form through the client as JSON, so its custom params arrive as
 * JSON values (lists as JSONArray, small longs as Integer).
 */
public class ReportFormView extends ReportView {

    public static final String LIST_KEY = "reportlistap";
    public static final String FILTER_KEY = "reportfilterap";
    public static final String COMMON_FILTER_KEY = "commonfs";

    private ReportQueryParam queryParam = new ReportQueryParam();
    private List<TreeNode> tree = Collections.emptyList();
    private Object selectedNode;
    private List<AbstractReportColumn> columns = Collections.emptyList();
    private DynamicObjectCollection shownRows = new DynamicObjectCollection();
    private final Map<String, String> refEntities = new LinkedHashMap<>();

    ReportFormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
        Map<String, Object> params = parameter.getCustomParams();
        if (!params.isEmpty()) {
            JSONObject travelled = JSON.parseObject(JSON.toJSONString(params));
            params.clear();
            params.putAll(travelled);
        }
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    public ReportFilter getCustomFilterContainer() {
        return getControl(FILTER_KEY);
    }

    /** The common filter grid offers the report's columns as filter fields. */
    @Override
    public <T extends Control> T getControl(String key) {
        T control = super.getControl(key);
        if (COMMON_FILTER_KEY.equals(key) && control instanceof FilterGrid grid && grid.getFilterColumns() == null) {
            List<Map<String, Object>> filterColumns = new ArrayList<>();
            for (String column : leafKeys(report().getJSONArray("columns"))) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("fieldName", column);
                filterColumns.add(info);
            }
            grid.setFilterColumns(filterColumns);
        }
        return control;
    }

    /**
     * The report list and the filter panel are known without metadata; a filter field's editor is
     * known before the data is created (plug-ins look them up in registerListener).
     */
    @Override
    protected String defaultControlType(String key) {
        if (LIST_KEY.equals(key)) {
            return "reportlist";
        }
        if (FILTER_KEY.equals(key)) {
            return ReportFilter.class.getName();
        }
        if (model == null && meta.getEntity() != null) {
            return new DataModel(this, meta.getEntity()).defaultControlType(key);
        }
        return super.defaultControlType(key);
    }

    // ---------------------------------------------------------------- harness: acting as a person

    /** The filter panel's search: verify, query (tree and list), show the rows. */
    public void search() {
        action(() -> {
            ReportQueryParam param = new ReportQueryParam();
            fillFilter(param.getFilter());
            queryParam = param;
            for (AbstractFormPlugin plugin : getPlugins()) {
                if (plugin instanceof AbstractReportFormPlugin report && !report.verifyQuery(param)) {
                    return;
                }
            }
            fireReport(p -> p.beforeQuery(param));
            tree = Collections.emptyList();
            selectedNode = null;
            String treeClass = report().getString("treePlugin");
            if (treeClass != null) {
                AbstractReportTreeDataPlugin treePlugin = create(treeClass, AbstractReportTreeDataPlugin.class);
                tree = call(() -> treePlugin.query(param, null));
                selectedNode = tree.isEmpty() ? null : tree.get(0).getId();
            }
            runListQuery();
            fireReport(p -> p.afterQuery(param));
        });
    }

    /** Clicks a node of the report's tree: the list is queried again for that node. */
    public void treeNodeClick(String nodeId) {
        action(() -> {
            selectedNode = nodeId;
            runListQuery();
        });
    }

    /** Clicks a hyperlink cell of the report list. */
    public void reportHyperLinkClick(String fieldName, int row) {
        action(() -> {
            ReportList list = getControl(LIST_KEY);
            HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldName, row);
            for (HyperLinkClickListener l : new ArrayList<>(list.getHyperLinkClickListeners())) {
                l.hyperLinkClick(e);
            }
        });
    }

    // ---------------------------------------------------------------- harness: what a person sees

    /** The rows the report list shows. */
    public DynamicObjectCollection getReportRows() {
        return shownRows;
    }

    /** The columns of the last query, as the plug-ins left them. */
    public List<AbstractReportColumn> getReportColumns() {
        return Collections.unmodifiableList(columns);
    }

    /** The tree of the last search (top nodes). */
    public List<TreeNode> getTree() {
        return Collections.unmodifiableList(tree);
    }

    // ---------------------------------------------------------------- the query

    private JSONObject report() {
        return meta.getReport();
    }

    /** Fires a report event on the report plug-ins, in metadata order. */
    private void fireReport(Consumer<AbstractReportFormPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin report) {
                event.accept(report);
            }
        });
    }

    private void runListQuery() {
        String queryClass = report().getString("queryPlugin");
        if (queryClass == null) {
            throw new IllegalStateException("Report form " + meta.getFormId() + " names no report.queryPlugin");
        }
        AbstractReportListDataPlugin queryPlugin = create(queryClass, AbstractReportListDataPlugin.class);
        queryPlugin.setFormId(meta.getFormId());
        ReportQueryParam param = queryParam;
        Object node = selectedNode;
        DataSet data = call(() -> queryPlugin.query(param, node));
        refEntities.clear();
        List<AbstractReportColumn> built = call(() -> queryPlugin.getColumns(columns(report().getJSONArray("columns"))));
        columns = built;
        fireReport(p -> p.afterCreateColumn(new CreateColumnEvent(getControl(LIST_KEY), built, node)));
        DynamicObjectCollection rows = toRows(data);
        fireReport(p -> p.processRowData(LIST_KEY, rows, param));
        shownRows = rows;
        ReportList list = getControl(LIST_KEY);
        list.setRows(rows);
    }

    /** The row objects of a query's rows: a property per data set field and per column. */
    private DynamicObjectCollection toRows(DataSet data) {
        DynamicObjectType rowType = new DynamicObjectType(meta.getFormId() + "_row");
        List<String> names = new ArrayList<>();
        for (Field field : data.getRowMeta().getFields()) {
            names.add(field.getName());
            rowType.registerProperty(property(field.getName(), field.getDataType().name()));
        }
        for (String key : refEntities.keySet()) {
            if (rowType.findProperty(key) == null) {
                rowType.registerProperty(property(key, null));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Row row : data) {
            DynamicObject obj = new DynamicObject(rowType);
            for (int i = 0; i < names.size(); i++) {
                obj.set(names.get(i), row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }

    private IDataEntityProperty property(String name, String dataType) {
        String entity = refEntities.get(name);
        if (entity != null) {
            return new BasedataProp(name, entity);
        }
        switch (dataType == null ? "" : dataType) {
            case "LongType":
                return new LongProp(name);
            case "IntegerType":
                return new IntegerProp(name);
            case "BigDecimalType":
            case "DoubleType":
                return new DecimalProp(name);
            case "BooleanType":
                return new BooleanProp(name);
            case "TimestampType":
                return new DateProp(name);
            default:
                return new TextProp(name);
        }
    }

    /** The columns the metadata lays out; reference columns are remembered with their entity. */
    private List<AbstractReportColumn> columns(JSONArray specs) {
        List<AbstractReportColumn> list = new ArrayList<>();
        for (Object spec : specs == null ? new JSONArray() : specs) {
            JSONObject s = spec instanceof JSONObject o ? o : new JSONObject().fluentPut("key", spec);
            if (s.containsKey("children")) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.getChildren().addAll(columns(s.getJSONArray("children")));
                list.add(group);
                continue;
            }
            ReportColumn column = new ReportColumn();
            column.setFieldKey(s.getString("key"));
            column.setFieldType(s.getString("type") != null ? s.getString("type") : "text");
            if (s.getString("entity") != null) {
                refEntities.put(column.getFieldKey(), s.getString("entity"));
            }
            list.add(column);
        }
        return list;
    }

    private static List<String> leafKeys(JSONArray specs) {
        List<String> keys = new ArrayList<>();
        for (Object spec : specs == null ? new JSONArray() : specs) {
            if (spec instanceof JSONObject s) {
                if (s.containsKey("children")) {
                    keys.addAll(leafKeys(s.getJSONArray("children")));
                } else {
                    keys.add(s.getString("key"));
                }
            } else {
                keys.add(String.valueOf(spec));
            }
        }
        return keys;
    }

    /** The filter values: every header field of the filter entity. */
    private void fillFilter(FilterInfo filter) {
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection chosen = new DynamicObjectCollection();
                for (DynamicObject link : data.getDynamicObjectCollection(name)) {
                    DynamicObject basedata = link.getDynamicObject(MulBasedataProp.BASEDATA_PROP);
                    if (basedata != null) {
                        chosen.add(basedata);
                    }
                }
                filter.addFilterItem(name, chosen);
            } else if (!(property instanceof EntryProp) && !"id".equals(name)) {
                filter.addFilterItem(name, data.get(name));
            }
        }
    }

    private static <T> T create(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create report plug-in " + className, e);
        }
    }

    private interface Call<T> {
        T run() throws Throwable;
    }

    /** Runs a query plug-in's member: unchecked errors (business errors too) pass, others are wrapped. */
    private static <T> T call(Call<T> body) {
        try {
            return body.run();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
