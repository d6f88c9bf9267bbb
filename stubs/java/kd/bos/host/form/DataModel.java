// The in-process host stand-in: the data model of a form (IDataModel over one DynamicObject of its entity).
package kd.bos.host.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data of an open form. setValue stores the value (the DynamicObject converts it: ids become
 * referenced objects, numbers decimals, ...) and, when the value changed and the model is not in
 * init (beginInit/endInit), fires propertyChanged on every plug-in of the view with one ChangeData
 * (row index, old and new value as held). Entry fields are addressed by row index, or by the
 * entry's current row when none is given; sub-entry rows hang off the parent entry's current row.
 */
public class DataModel implements IDataModel {

    private final FormView view;
    private final String entityName;
    private final EntityShape shape;
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<String> changes = new ArrayList<>();

    DataModel(FormView view, String entityName) {
        this.view = view;
        this.entityName = entityName;
        this.shape = EntityShape.of(entityName);
    }

    void createNewData() {
        setData(BusinessDataServiceHelper.newDynamicObject(entityName));
    }

    void load(Object pk) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, entityName);
        if (loaded == null) {
            throw new IllegalArgumentException("No " + entityName + " with id " + pk);
        }
        setData(loaded);
    }

    /** Replaces the data (after a load, or a reload once an operation changed the store). */
    void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        setDataChanged(false);
    }

    // ---------------------------------------------------------------- IDataModel

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** True between beginInit and endInit: values change without events. */
    public boolean isInInit() {
        return initDepth > 0;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored in this stub: the same object comes back whatever is passed,
        // with its entry rows. The platform's model uses the flag to say whether entry rows must
        // be included.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (data != null && data.getDataEntityType() instanceof MainEntityType) {
            return (MainEntityType) data.getDataEntityType();
        }
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        EntityShape.Entry entry = shape.entry(name);
        if (entry != null) {
            return entry.property();
        }
        EntityShape.Field field = shape.field(name);
        if (field != null) {
            return field.property();
        }
        return getDataEntityType().findProperty(name);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        EntityShape.Entry entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObjectCollection rows = rowsOf(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry.key()) : rowIndex;
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        EntityShape.Entry entry = entryOf(name);
        DynamicObject target;
        int row;
        if (entry == null) {
            target = data;
            row = 0;
        } else {
            DynamicObjectCollection rows = rowsOf(entry);
            row = rowIndex < 0 ? getEntryCurrentRowIndex(entry.key()) : rowIndex;
            if (row < 0 || row >= rows.size()) {
                throw new IndexOutOfBoundsException("Entry " + entry.key() + " of " + entityName + " has no row " + row);
            }
            target = rows.get(row);
        }
        Object oldValue = target.get(name);
        target.set(name, value);
        Object newValue = target.get(name);
        if (same(oldValue, newValue) || isInInit()) {
            return;
        }
        dataChanged = true;
        changes.add(name + (entry == null ? "" : "[" + row + "]") + ": " + text(oldValue) + " -> " + text(newValue));
        PropertyChangedArgs args = new PropertyChangedArgs(propertyOf(target, name),
                new ChangeData[]{new ChangeData(row, oldValue, newValue)});
        view.action(() -> view.fire(p -> p.propertyChanged(args)));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rowsOf(requireEntry(entryKey));
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    /** Moves the focus of the entry to that row (a click on the row). */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        if (!isInInit()) {
            dataChanged = true;
        }
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        currentRows.remove(entryKey);
        if (!isInInit()) {
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        if (!isInInit()) {
            dataChanged = true;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        if (!dataChanged) {
            changes.clear();
        }
    }

    /** The changes since the data was loaded or last marked unchanged, one "field: old -> new" per line. */
    @Override
    public String getChangeDesc() {
        return String.join("\n", changes);
    }

    // ---------------------------------------------------------------- routing

    /** The entry (or sub-entry) a field belongs to, null for a header field or an unknown name. */
    private EntityShape.Entry entryOf(String name) {
        int dot = name.indexOf('.');
        String key = dot > 0 ? name.substring(0, dot) : name;
        EntityShape.Field field = shape.field(key);
        if (field == null && key.endsWith("_id")) {
            // "x_id" is the id of the reference field x, in x's entry
            field = shape.field(key.substring(0, key.length() - "_id".length()));
        }
        return field == null ? null : field.entry();
    }

    private EntityShape.Entry requireEntry(String entryKey) {
        EntityShape.Entry entry = shape.entry(entryKey);
        if (entry == null) {
            throw new IllegalArgumentException(entityName + " has no entry " + entryKey);
        }
        return entry;
    }

    /** The rows of an entry; a sub-entry's rows are those of its parent entry's current row. */
    private DynamicObjectCollection rowsOf(EntityShape.Entry entry) {
        if (entry.parent() == null) {
            return data.getDynamicObjectCollection(entry.key());
        }
        DynamicObjectCollection parentRows = rowsOf(entry.parent());
        int parentRow = getEntryCurrentRowIndex(entry.parent().key());
        if (parentRow < 0 || parentRow >= parentRows.size()) {
            throw new IllegalStateException("Entry " + entry.parent().key() + " has no current row for sub-entry "
                    + entry.key());
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(entry.key());
    }

    private IDataEntityProperty propertyOf(DynamicObject target, String name) {
        EntityShape.Field field = shape.field(name);
        if (field != null) {
            return field.property();
        }
        DynamicObjectType type = target.getDataEntityType();
        IDataEntityProperty property = type == null ? null : type.findProperty(name);
        return property != null ? property : new NamedProperty(name);
    }

    /** The control type of an entity field's editor or an entry's grid; null when the entity has no such key. */
    String defaultControlType(String key) {
        if (shape.entry(key) != null) {
            return "entrygrid";
        }
        EntityShape.Field field = shape.field(key);
        if (field == null) {
            return null;
        }
        if (field.isRef()) {
            return field.multi() ? "mulbasedataedit" : "basedataedit";
        }
        return "textedit";
    }

    /** The entity a reference field points to, or null when the field is not a reference. */
    String refEntityOf(String fieldKey) {
        EntityShape.Field field = shape.field(fieldKey);
        return field == null ? null : field.refEntity();
    }

    /** The entry key of an entry field, or null for a header field. */
    String entryKeyOf(String fieldKey) {
        EntityShape.Entry entry = entryOf(fieldKey);
        return entry == null ? null : entry.key();
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof LocaleString || b instanceof LocaleString) {
            return Objects.equals(text(a), text(b));
        }
        return Objects.equals(a, b);
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return String.valueOf(v);
    }

    /** A property the entity type does not describe, known by name only. */
    private static final class NamedProperty implements IDataEntityProperty {

        private final String name;

        NamedProperty(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
