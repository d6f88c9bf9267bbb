// Stand-in for the report framework's template query: a report template's sources run through a data handle's hooks.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.form.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * The list query of a template report. The template (form metadata report.template) names the data
 * handle, the sources (entity and, per report column, the source field path) and the default key
 * and quantity columns. A query: the context gets the custom params, the key and quantity columns
 * and the default group plan (sum the quantity columns per key columns); setupCtx; each source is
 * read with the shown columns and the fixed filters (report columns turned into source paths) and
 * the sources are unioned; the after-union transforms; beforeGroupData and the grouping, unless the
 * handle dropped the group plans; the after-group transforms; the result is read and the result
 * transforms run on it. The columns shown are the form's columns among the shown ones, after
 * buildShowColumn.
 */
public class ReportTplQueryPlugin extends AbstractReportListDataPlugin {

    private static final String DEFAULT_GROUP_PLAN = "showKeyCols";

    private IReportDataHandle handle;
    private ReportDataCtx ctx;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        JSONObject template = FormMeta.get(getFormId()).getReport().getJSONObject("template");
        handle = (IReportDataHandle) Class.forName(template.getString("handle")).getDeclaredConstructor().newInstance();
        ctx = new ReportDataCtx();
        ctx.putParams(queryParam.getCustomParam());
        ctx.getShowKeyCols().addAll(template.getJSONArray("keyCols").toJavaList(String.class));
        ctx.getShowQtyCols().addAll(template.getJSONArray("qtyCols").toJavaList(String.class));
        ctx.setGroupPlans(List.of(DEFAULT_GROUP_PLAN));
        handle.setupCtx(ctx);

        JobSession session = AlgoX.createSession(getClass().getSimpleName() + "_" + getFormId());
        DataSetX data = null;
        JSONArray sources = template.getJSONArray("sources");
        for (int i = 0; i < sources.size(); i++) {
            DataSetX source = session.fromInput(sourceInput(sources.getJSONObject(i), i));
            data = data == null ? source : data.union(source);
        }
        List<IDataXTransform> afterUnion = new ArrayList<>();
        handle.transFormAfterUnion(afterUnion, ctx);
        data = applyX(afterUnion, data);
        handle.beforeGroupData(ctx);
        if (ctx.getGroupPlans() != null && !ctx.getGroupPlans().isEmpty()) {
            data = sumPerKeys(data);
        }
        List<IDataXTransform> afterGroup = new ArrayList<>();
        handle.transFormAfterGroup(afterGroup, ctx);
        data = applyX(afterGroup, data);

        DataSetOutput output = new DataSetOutput(data.getRowMeta());
        data.output(output);
        session.commit(60, TimeUnit.MINUTES);
        DataSet result = session.readDataSet(output.getId());
        List<IDataTransform> resultTransforms = new ArrayList<>();
        handle.transformResult(resultTransforms, ctx);
        for (IDataTransform transform : resultTransforms) {
            result = transform.doTransform(result);
        }
        return result;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        Set<String> shown = shownColumns();
        List<AbstractReportColumn> kept = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (!(column instanceof ReportColumn) || shown.contains(((ReportColumn) column).getFieldKey())) {
                kept.add(column);
            }
        }
        return handle.buildShowColumn(kept, ctx);
    }

    private Set<String> shownColumns() {
        Set<String> shown = new LinkedHashSet<>(ctx.getShowKeyCols());
        shown.addAll(ctx.getShowQtyCols());
        return shown;
    }

    /** A source read with the shown columns it has (key columns first) and the fixed filters. */
    private OrmInput sourceInput(JSONObject source, int index) {
        JSONObject fields = source.getJSONObject("fields");
        StringBuilder select = new StringBuilder();
        for (String column : shownColumns()) {
            if (fields.containsKey(column)) {
                select.append(select.length() == 0 ? "" : ",").append(fields.getString(column)).append(" as ").append(column);
            }
        }
        List<QFilter> filters = new ArrayList<>();
        if (ctx.getFixedFs() != null) {
            for (QFilter filter : ctx.getFixedFs()) {
                filters.add(toSource(filter, fields));
            }
        }
        return new OrmInput(getFormId() + "_" + index, source.getString("entity"), select.toString(),
                filters.toArray(new QFilter[0]));
    }

    /** The filter with its report columns turned into the source's field paths. */
    private static QFilter toSource(QFilter filter, Map<String, Object> fields) {
        if (filter.getProperty() == null) {
            return filter;
        }
        Object path = fields.get(filter.getProperty());
        QFilter mapped = new QFilter(path != null ? path.toString() : filter.getProperty(), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests()) {
            QFilter nested = toSource(nest.getFilter(), fields);
            if ("or".equals(nest.getOp())) {
                mapped.or(nested);
            } else {
                mapped.and(nested);
            }
        }
        return mapped;
    }

    /** The default group plan: the quantity columns summed per shown key columns. */
    private DataSetX sumPerKeys(DataSetX data) {
        List<String> keys = new ArrayList<>();
        for (String column : data.getRowMeta().getFieldNames()) {
            if (ctx.getShowKeyCols().contains(column)) {
                keys.add(column);
            }
        }
        Grouper grouper = data.groupBy(keys.toArray(new String[0]));
        DataSetX grouped = null;
        for (String column : data.getRowMeta().getFieldNames()) {
            if (ctx.getShowQtyCols().contains(column)) {
                grouped = grouped == null ? grouper.sum(column) : grouped.sum(column);
            }
        }
        return grouped == null ? data : grouped;
    }

    private static DataSetX applyX(List<IDataXTransform> transforms, DataSetX data) {
        for (IDataXTransform transform : transforms) {
            data = transform.doTransform(data);
        }
        return data;
    }
}
