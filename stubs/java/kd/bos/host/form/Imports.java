// The in-process host stand-in: the batch import of bills, as the import dialog runs what a person imports.
package kd.bos.host.form;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.op.OperationRunner;
import kd.bos.host.store.Fixtures;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Imports bills into a bill form, one row (a JSON object: field to value; a reference as
 * {"number": ..} or {"id": ..} or {"billno": ..}, optionally with "importprop" naming the key it
 * is matched by, or as a plain number; an entry as an array of row objects) per bill:
 * <ol>
 * <li>the bill form opens (its plug-ins hear the import) and beforeImportData fires for each row;</li>
 * <li>beforeSave of the form's import plug-ins ("importPlugins") gets the rows as ImportBillData;</li>
 * <li>references are looked up in their entities; several matches fire queryImportBasedata (the
 * row as RowMapper source), which may narrow them; none is an error of the row;</li>
 * <li>each bill is stored by the form's save operation; its errors are the row's.</li>
 * </ol>
 * The ImportLogger returned holds the rows' messages and the ids stored.
 */
public final class Imports {

    /** Form id of the import dialog a list shows for its "importdata" operation. */
    public static final String START_FORM = "bos_importstart";

    private Imports() {
    }

    /** Imports the rows in the import dialog a list showed (its custom param BillFormId). */
    public static ImportLogger run(FormShowParameter importStart, List<? extends Map<String, Object>> rows) {
        if (!START_FORM.equals(importStart.getFormId())) {
            throw new IllegalArgumentException("Not an import dialog: " + importStart.getFormId());
        }
        return importBills((String) importStart.getCustomParam("BillFormId"), importStart.getAppId(), rows);
    }

    /** Imports the rows into the bill form (under the app). */
    public static ImportLogger importBills(String formId, String appId, List<? extends Map<String, Object>> rows) {
        FormMeta meta = FormMeta.get(formId);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(appId);
        BillView bill = (BillView) Forms.open(parameter);
        ImportLogger logger = new ImportLogger();

        List<ImportBillData> billDatas = new ArrayList<>();
        Map<ImportBillData, Integer> rowOf = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject data = JSON.parseObject(JSON.toJSONString(rows.get(i)), Feature.OrderedField);
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(data);
            for (AbstractFormPlugin plugin : bill.getPlugins()) {
                plugin.beforeImportData(e);
            }
            ImportBillData billData = new ImportBillData(data);
            billDatas.add(billData);
            rowOf.put(billData, i + 1);
        }
        for (String className : meta.getImportPlugins()) {
            beforeSave(className, billDatas, logger);
        }

        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(meta.getEntity()).getDataEntityType();
        for (ImportBillData billData : billDatas) {
            int row = rowOf.get(billData);
            List<String> errors = new ArrayList<>();
            Map<String, Object> values = resolve(type, billData.getData(), billData.getData(), bill, errors);
            if (!errors.isEmpty()) {
                errors.forEach(msg -> logger.log(row, msg));
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(meta.getEntity());
            Fixtures.fill(obj, values);
            OperationResult result = OperationRunner.execute(formId, "save", new DynamicObject[]{obj},
                    OperateOption.create());
            if (result.isSuccess()) {
                logger.success(obj.getPkValue());
            } else {
                logger.log(row, result.getMessage());
            }
        }
        bill.close();
        return logger;
    }

    private static void beforeSave(String className, List<ImportBillData> billDatas, ImportLogger logger) {
        try {
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            Method m = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
            m.setAccessible(true);
            m.invoke(plugin, billDatas, logger);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run import plug-in " + className, e);
        }
    }

    /** The row's values with references turned into ids (unknown keys are left out). */
    private static Map<String, Object> resolve(DynamicObjectType type, Map<String, Object> data, Map<String, Object> source,
            BillView bill, List<String> errors) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            IDataEntityProperty p = type.findProperty(key);
            if (p == null || value == null) {
                continue;
            }
            if (p instanceof EntryProp entry && !(p instanceof MulBasedataProp)) {
                List<Object> items = new ArrayList<>();
                for (Object item : value instanceof List<?> list ? list : new JSONArray()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> itemData = (Map<String, Object>) item;
                    items.add(resolve(entry.getDynamicCollectionItemPropertyType(), itemData, source, bill, errors));
                }
                values.put(key, items);
            } else if (p instanceof BasedataProp ref) {
                Object id = lookUp(ref, key, value, source, bill, errors);
                if (id != null) {
                    values.put(key, id);
                }
            } else {
                values.put(key, value);
            }
        }
        return values;
    }

    private static Object lookUp(BasedataProp ref, String key, Object value, Map<String, Object> source, BillView bill,
            List<String> errors) {
        String searchKey;
        Object searchValue;
        if (value instanceof Map<?, ?> m) {
            Object prop = m.get("importprop");
            searchKey = prop != null ? prop.toString()
                    : m.containsKey("id") ? "id" : m.containsKey("number") ? "number" : m.containsKey("billno") ? "billno" : "name";
            searchValue = m.get(searchKey);
        } else {
            searchKey = "number";
            searchValue = value;
        }
        if (searchValue == null || "".equals(searchValue)) {
            return null;
        }
        String entity = ref.getBaseEntityId();
        List<Object> ids = new ArrayList<>(QueryServiceHelper.queryPrimaryKeys(entity,
                new QFilter[]{new QFilter(searchKey, "=", searchValue)}, null, -1));
        if (ids.size() > 1) {
            Map<BasedataItem, List<Object>> found = new LinkedHashMap<>();
            found.put(new BasedataItem(entity, key, searchKey, searchValue), ids);
            QueryImportBasedataEventArgs e = new QueryImportBasedataEventArgs(new RowMapper(source), found);
            for (AbstractFormPlugin plugin : bill.getPlugins()) {
                plugin.queryImportBasedata(e);
            }
        }
        if (ids.isEmpty()) {
            errors.add(String.format("“%s”的值“%s”不存在。", key, searchValue));
            return null;
        }
        return ids.get(0);
    }
}
