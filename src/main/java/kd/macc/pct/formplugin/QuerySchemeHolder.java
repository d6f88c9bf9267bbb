/*
 * Keeps a user's saved query conditions for a form. Rows of the scheme entry mirror
 * cad_query_scheme records filtered by the current form id and user, and the page's own fields and
 * entries are the conditions. initSchemesList fills the entry, setScheme or setDefaultScheme loads
 * a record's JSON back into the model, and saveScheme writes the model back as JSON. The selected
 * grid row is the shared state, so saving and deleting act on whichever row the entry grid has
 * selected. Names registered through addNotSaveFields and addRemoveEntities are skipped when
 * saving, loading and clearing, so register them before the first load.
 */
package kd.macc.pct.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 查询方案：页面方案分录scheme_entry与cad_query_scheme中按表单保存的方案
 */
@SuppressWarnings("unchecked")
public class QuerySchemeHolder {

    private static final String SCHEME_ENTITY = "cad_query_scheme";
    private static final String SCHEME_ENTRY = "scheme_entry";
    private static final String SCHEME_ID = "schemeid";
    private static final String SCHEME_NAME = "schemename";
    private static final String SCHEME_STR = "schemestr_tag";
    private static final String CUST_FILTERS = "custfilters";

    /**
     * All reads and writes go through this view's model and entry grid; the holder keeps no copy
     * of scheme data itself.
     */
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

    /**
     * Names are matched against top-level properties and against fields inside every entry row;
     * the set is read on each call, so register before loading or saving.
     */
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
        // Filling runs between beginInit and endInit, with endInit in finally so the model never
        // stays in init mode if a query or setValue throws; the grid is refreshed once afterwards.
        model.beginInit();
        try {
            // Existing rows are dropped first, so calling this again reloads rather than appends.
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
        // The first row whose stored record has isdefault true wins; rows with no record are
        // skipped, and if none match nothing is selected or loaded.
        for (int row = 0; row < rowCount; row++) {
            DynamicObject scheme = (DynamicObject) model.getValue(SCHEME_ID, row);
            if (scheme != null && scheme.getBoolean("isdefault")) {
                setScheme(row);
                return;
            }
        }
    }

    private List<DynamicObject> querySchemes() {
        QFilter filter = new QFilter("formid", "=", getFormId());
        filter.and("user", "=", RequestContext.get().getCurrUserId());
        // Only id and name are fetched, sorted by name, so the entry lists schemes by name.
        return QueryServiceHelper.query(SCHEME_ENTITY, "id,name", new QFilter[] { filter }, "name");
    }

    /**
     * 选中方案分录的行并把该方案保存的条件加载到页面；未保存的新方案行则清空方案条件
     */
    public void setScheme(int row) {
        IDataModel model = view.getModel();
        // Out-of-range rows, including -1 from an empty selection, are ignored silently.
        if (row < 0 || row >= model.getEntryRowCount(SCHEME_ENTRY)) {
            return;
        }
        selectRow(row);
        // The record is loaded from the database rather than taken from the entry row, so its
        // stored JSON is read fresh.
        DynamicObject scheme = loadScheme(row);
        String schemeStr = scheme == null ? null : scheme.getString(SCHEME_STR);
        // A new unsaved row or a record without stored JSON leaves nothing to apply, so the
        // conditions are cleared instead.
        if (StringUtils.isEmpty(schemeStr)) {
            clearSchemeValues();
            return;
        }
        Map<String, Object> schemeMap = (Map<String, Object>) SerializationUtils.fromJsonString(schemeStr, HashMap.class);
        String custFilters = (String) schemeMap.get(CUST_FILTERS);
        DynamicObjectType type = model.getDataEntityType();
        // With no custfilters text a blank entity of the page type is used, so each scheme field
        // takes that blank object's value.
        DynamicObject saved = StringUtils.isEmpty(custFilters) ? new DynamicObject(type)
                : (DynamicObject) new DcJsonSerializer(new DynamicObjectSerializationBinder(type))
                        .deserializeFromString(custFilters, null);
        // Only properties accepted by schemeProperties are written back, so fields excluded when
        // saving are left untouched here too.
        for (IDataEntityProperty property : schemeProperties()) {
            String name = property.getName();
            if (property instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject item : saved.getDynamicObjectCollection(name)) {
                    // The page takes the ids of the referenced base data, so each saved item
                    // contributes its referenced id, in saved order.
                    ids.add(item.get(MulBasedataProp.BASEDATA_PROP + "_id"));
                }
                model.setValue(name, ids.toArray());
            } else if (property instanceof EntryProp) {
                // The target entry is emptied first so saved rows replace the current ones; each
                // saved row becomes one new row with only its value fields copied.
                model.deleteEntryData(name);
                EntryProp entry = (EntryProp) property;
                for (DynamicObject savedRow : saved.getDynamicObjectCollection(name)) {
                    int newRow = model.createNewEntryRow(name);
                    for (IDataEntityProperty field : entry.getDynamicCollectionItemPropertyType().getProperties()) {
                        if (isValueField(field)) {
                            model.setValue(field.getName(), valueOf(savedRow, field), newRow);
                        }
                    }
                }
                view.updateView(name);
            } else {
                // Base data fields are set by id through valueOf; other fields get the stored
                // value directly.
                model.setValue(name, valueOf(saved, property));
            }
        }
    }

    /**
     * 保存选中的方案：页面条件（不保存的字段和分录除外）序列化后写入cad_query_scheme；
     * 未选中方案时新增一个方案
     */
    public void saveScheme() {
        IDataModel model = view.getModel();
        // getSelectedRow returns -1 when nothing valid is selected; a new named row is then
        // created and saved as a new record.
        int row = getSelectedRow();
        if (row < 0) {
            row = newSchemeRow();
        }
        DynamicObject scheme = loadScheme(row);
        // No record behind the row means a new scheme, bound to the current form and user so
        // querySchemes lists it, and starting as non-default.
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME_ENTITY);
            scheme.set("formid", getFormId());
            scheme.set("user", RequestContext.get().getCurrUserId());
            scheme.set("isdefault", Boolean.FALSE);
        }
        String name = (String) model.getValue(SCHEME_NAME, row);
        if (StringUtils.isBlank(name)) {
            // A blank name is replaced by the localized pattern formatted with the current row
            // count, e.g. 3 rows give the pattern filled with 3.
            name = newSchemeName();
        }
        scheme.set("name", name);
        // The stored JSON is a map whose single key custfilters holds the serialized page entity;
        // setScheme reads the same key.
        Map<String, Object> schemeMap = new HashMap<>(2);
        schemeMap.put(CUST_FILTERS, serializeModel());
        scheme.set(SCHEME_STR, SerializationUtils.toJsonString(schemeMap));
        SaveServiceHelper.save(new DynamicObject[] { scheme });

        model.beginInit();
        try {
            // The saved primary key goes into the row so later saves on it update this record
            // instead of inserting another.
            model.setValue(SCHEME_ID, scheme.getPkValue(), row);
            model.setValue(SCHEME_NAME, name, row);
        } finally {
            model.endInit();
        }
        view.updateView(SCHEME_ENTRY);
        // The row is selected after the refresh so the next save or delete targets it.
        selectRow(row);
        // The page is marked unchanged because its conditions now match the saved record.
        model.setDataChanged(false);
    }

    /**
     * 新增方案：方案分录加一行未保存的新方案并选中，页面条件清空（由页面重新加载默认数据）
     */
    public void addScheme() {
        // The new row has no record yet, so a later saveScheme on it inserts one.
        int row = newSchemeRow();
        selectRow(row);
        clearSchemeValues();
    }

    /**
     * 删除选中的方案：已保存的从cad_query_scheme删除，并移除方案分录的行
     */
    public void deleteScheme() {
        int row = getSelectedRow();
        if (row < 0) {
            return;
        }
        // Only rows backed by a saved record touch the database; an unsaved row is just removed
        // from the entry.
        DynamicObject scheme = (DynamicObject) view.getModel().getValue(SCHEME_ID, row);
        if (scheme != null) {
            DeleteServiceHelper.delete(SCHEME_ENTITY, new QFilter[] { new QFilter("id", "=", scheme.getPkValue()) });
        }
        IDataModel model = view.getModel();
        model.beginInit();
        try {
            model.deleteEntryRow(SCHEME_ENTRY, row);
        } finally {
            model.endInit();
        }
        EntryGrid grid = view.getControl(SCHEME_ENTRY);
        // Selection is cleared because rows after the deleted one shift up and the old index would
        // point at another scheme.
        grid.selectRows(new int[0]);
        view.updateView(SCHEME_ENTRY);
    }

    /**
     * 还原方案：清空页面的方案条件（由页面重新加载默认数据），选中的方案不变
     */
    public void resetScheme() {
        clearSchemeValues();
    }

    /**
     * 页面数据中保存到方案的部分：表头字段、多选基础资料和分录，不含主键、方案分录、不保存的字段和分录
     */
    private List<IDataEntityProperty> schemeProperties() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (IDataEntityProperty property : view.getModel().getDataEntityType().getProperties()) {
            String name = property.getName();
            // The scheme entry itself and excluded names never become part of a scheme.
            if (SCHEME_ENTRY.equals(name) || notSaveFields.contains(name) || removeEntities.contains(name)) {
                continue;
            }
            // Entries are kept whole; other properties only if they hold a plain field value.
            if (property instanceof EntryProp || isValueField(property)) {
                properties.add(property);
            }
        }
        return properties;
    }

    private boolean isValueField(IDataEntityProperty property) {
        String name = property.getName();
        // Accepts field values except entries, the primary key, id and seq, so keys and row
        // numbering are never stored or restored; excluded names are rejected here too, which also
        // filters fields inside entry rows.
        return property instanceof FieldProp && !(property instanceof EntryProp) && !(property instanceof PKFieldProp)
                && !"id".equals(name) && !"seq".equals(name) && !notSaveFields.contains(name);
    }

    private static Object valueOf(DynamicObject data, IDataEntityProperty property) {
        // Base data is read through its name plus _id, giving the referenced primary key that
        // setValue accepts rather than the loaded object.
        if (property instanceof BasedataProp) {
            return data.get(property.getName() + "_id");
        }
        return data.get(property.getName());
    }

    /**
     * 清空页面的方案条件
     */
    private void clearSchemeValues() {
        IDataModel model = view.getModel();
        for (IDataEntityProperty property : schemeProperties()) {
            String name = property.getName();
            if (property instanceof MulBasedataProp) {
                // Multi-select base data is cleared with an empty id array, entries by deleting
                // all rows and refreshing them, other fields by null.
                model.setValue(name, new Object[0]);
            } else if (property instanceof EntryProp) {
                model.deleteEntryData(name);
                view.updateView(name);
            } else {
                model.setValue(name, null);
            }
        }
    }

    /**
     * 页面数据序列化：{"custfilters"}中保存的实体数据，去掉不保存的字段和分录
     */
    private String serializeModel() {
        IDataModel model = view.getModel();
        DynamicObjectType type = model.getDataEntityType();
        String json = new DcJsonSerializer(new DynamicObjectSerializationBinder(type))
                .serializeToString(model.getDataEntity(), null);
        // The JSON is parsed into an insertion-ordered map so keys can be removed while the
        // remaining order survives re-serialization.
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(json, LinkedHashMap.class);
        // The page's id and the scheme list are dropped so a scheme never carries record identity
        // or other schemes.
        data.remove("id");
        data.remove(SCHEME_ENTRY);
        for (String entity : removeEntities) {
            data.remove(entity);
        }
        removeNotSaveFields(data);
        return SerializationUtils.toJsonString(data);
    }

    private void removeNotSaveFields(Map<String, Object> data) {
        for (String field : notSaveFields) {
            data.remove(field);
        }
        // Entry data appears as lists of row maps, so the same names are removed from every row at
        // any nesting depth.
        for (Object value : data.values()) {
            if (value instanceof List) {
                for (Object row : (List<Object>) value) {
                    if (row instanceof Map) {
                        removeNotSaveFields((Map<String, Object>) row);
                    }
                }
            }
        }
    }

    private DynamicObject loadScheme(int row) {
        DynamicObject scheme = (DynamicObject) view.getModel().getValue(SCHEME_ID, row);
        if (scheme == null) {
            return null;
        }
        // The row holds a base data reference; its primary key loads the full record, including
        // the stored JSON.
        return BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), SCHEME_ENTITY);
    }

    private int newSchemeRow() {
        IDataModel model = view.getModel();
        model.beginInit();
        int row;
        try {
            // The name is computed after the row exists, so with 2 existing rows the new one is
            // named with the count 3.
            row = model.createNewEntryRow(SCHEME_ENTRY);
            model.setValue(SCHEME_NAME, newSchemeName(), row);
        } finally {
            model.endInit();
        }
        view.updateView(SCHEME_ENTRY);
        return row;
    }

    private String newSchemeName() {
        return String.format(ResManager.loadKDString("方案%s", "QuerySchemeHolder_0", "macc-pct", new Object[0]),
                view.getModel().getEntryRowCount(SCHEME_ENTRY));
    }

    private int getSelectedRow() {
        EntryGrid grid = view.getControl(SCHEME_ENTRY);
        int[] rows = grid.getSelectRows();
        // Only the first selected row counts, and an index at or beyond the row count is treated
        // as no selection.
        return rows.length > 0 && rows[0] < view.getModel().getEntryRowCount(SCHEME_ENTRY) ? rows[0] : -1;
    }

    private void selectRow(int row) {
        EntryGrid grid = view.getControl(SCHEME_ENTRY);
        grid.selectRows(row);
    }

    private String getFormId() {
        // Schemes are keyed by the opened page's form id, so each form has its own list.
        return view.getFormShowParameter().getFormId();
    }
}
