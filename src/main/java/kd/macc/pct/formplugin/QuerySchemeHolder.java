package kd.macc.pct.formplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询方案：页面方案分录scheme_entry与cad_query_scheme中按表单保存的方案
 */
public class QuerySchemeHolder {

    private static final String SCHEME_ENTITY = "cad_query_scheme";
    private static final String SCHEME_ENTRY = "scheme_entry";
    private static final String SCHEME_ID = "schemeid";
    private static final String SCHEME_NAME = "schemename";

    private final IFormView view;
    /**
     * 不保存到方案中的字段
     */
    private final Set<String> notSaveFields = new HashSet<>(10);
    /**
     * 不保存到方案中的分录
     */
    private final Set<String> removeEntities = new HashSet<>(10);

    public QuerySchemeHolder(IFormView view) {
        this.view = view;
    }

    public void addNotSaveFields(String field) {
        notSaveFields.add(field);
    }

    public void addRemoveEntities(List<String> entities) {
        removeEntities.addAll(entities);
    }

    /**
     * 按当前表单和当前用户加载已保存的方案到方案分录
     */
    public void initSchemesList() {
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            model.deleteEntryData(SCHEME_ENTRY);
            for (DynamicObject scheme : querySchemes()) {
                int row = model.createNewEntryRow(SCHEME_ENTRY);
                model.setValue(SCHEME_ID, scheme.getLong("id"), row);
                model.setValue(SCHEME_NAME, scheme.getString("name"), row);
            }
        } finally {
            model.endInit();
        }
        view.updateView(SCHEME_ENTRY);
    }

    /**
     * 选中默认方案并加载到页面，没有默认方案时不处理
     */
    public void setDefaultScheme() {
        IDataModel model = view.getModel();
        int rowCount = model.getEntryRowCount(SCHEME_ENTRY);
        for (int row = 0; row < rowCount; row++) {
            DynamicObject scheme = (DynamicObject) model.getValue(SCHEME_ID, row);
            if (scheme != null && scheme.getBoolean("isdefault")) {
                setScheme(row);
                return;
            }
        }
    }

    private List<DynamicObject> querySchemes() {
        QFilter filter = new QFilter("formid", "=", view.getFormShowParameter().getFormId());
        filter.and("user", "=", RequestContext.get().getCurrUserId());
        return QueryServiceHelper.query(SCHEME_ENTITY, "id,name", new QFilter[] { filter }, "name");
    }

    public void setScheme(int row) {
        throw new UnsupportedOperationException("QuerySchemeHolder.setScheme");
    }

    public void saveScheme() {
        throw new UnsupportedOperationException("QuerySchemeHolder.saveScheme");
    }

    public void addScheme() {
        throw new UnsupportedOperationException("QuerySchemeHolder.addScheme");
    }

    public void deleteScheme() {
        throw new UnsupportedOperationException("QuerySchemeHolder.deleteScheme");
    }

    public void resetScheme() {
        throw new UnsupportedOperationException("QuerySchemeHolder.resetScheme");
    }
}
