package kd.macc.pct.formplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;

/**
 * 查询方案：页面方案分录scheme_entry与cad_query_scheme中按表单保存的方案
 */
public class QuerySchemeHolder {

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

    public void initSchemesList() {
        throw new UnsupportedOperationException("QuerySchemeHolder.initSchemesList");
    }

    public void setDefaultScheme() {
        throw new UnsupportedOperationException("QuerySchemeHolder.setDefaultScheme");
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
