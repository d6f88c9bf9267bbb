// The in-process host stand-in: form metadata (classpath forms/<formId>.json) and its loader.
package kd.bos.host.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A form as its metadata file names it: entity, type (bill | base | dynamic | report), plug-ins of
 * the form and of its list, operations (key, standard type, name, operation plug-ins), controls
 * (key to type), the list's filter fields and the toolbar items bound to operations.
 */
public final class FormMeta {

    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();
    private static final FormMeta MISSING = new FormMeta(null, new JSONObject());

    private final String formId;
    private final String entity;
    private final String type;
    private final String caption;
    private final String app;
    private final List<String> plugins;
    private final List<String> listPlugins;
    private final Map<String, OperationMeta> operations = new LinkedHashMap<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final List<String> filterFields;
    private final Map<String, String> items = new LinkedHashMap<>();
    private final List<String> listFields;
    private final String listEntry;
    private final List<String> importPlugins;
    private final String voucherWriteBack;
    private final JSONObject report;

    private FormMeta(String formId, JSONObject json) {
        this.formId = formId;
        this.entity = json.getString("entity");
        this.type = json.containsKey("type") ? json.getString("type") : "dynamic";
        this.caption = json.getString("caption");
        this.app = json.getString("app");
        this.plugins = strings(json.getJSONArray("plugins"));
        this.listPlugins = strings(json.getJSONArray("listPlugins"));
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.getJSONObject(key);
                operations.put(key, new OperationMeta(key, op.getString("type"), op.getString("name"),
                        strings(op.getJSONArray("plugins"))));
            }
        }
        JSONObject ctls = json.getJSONObject("controls");
        if (ctls != null) {
            for (String key : ctls.keySet()) {
                controls.put(key, ctls.getString(key));
            }
        }
        this.filterFields = strings(json.getJSONArray("filterFields"));
        JSONObject its = json.getJSONObject("items");
        if (its != null) {
            for (String key : its.keySet()) {
                items.put(key, its.getString(key));
            }
        }
        this.listFields = strings(json.getJSONArray("listFields"));
        this.listEntry = json.containsKey("listEntry") ? json.getString("listEntry") : "";
        this.importPlugins = strings(json.getJSONArray("importPlugins"));
        this.voucherWriteBack = json.getString("voucherWriteBack");
        this.report = json.containsKey("report") ? json.getJSONObject("report") : new JSONObject();
    }

    /** The metadata of the form, or null when the classpath has no forms/<formId>.json. */
    public static FormMeta find(String formId) {
        if (formId == null) {
            return null;
        }
        FormMeta meta = CACHE.computeIfAbsent(formId, FormMeta::read);
        return meta == MISSING ? null : meta;
    }

    /** The metadata of the form; fails when the file is missing. */
    public static FormMeta get(String formId) {
        FormMeta meta = find(formId);
        if (meta == null) {
            throw new IllegalStateException("No form metadata forms/" + formId + ".json on the classpath");
        }
        return meta;
    }

    private static FormMeta read(String formId) {
        String path = "forms/" + formId + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FormMeta.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return MISSING;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String declared = json.getString("formId");
            if (declared != null && !declared.equals(formId)) {
                throw new IllegalStateException(path + " declares formId " + declared);
            }
            return new FormMeta(formId, json);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    private static List<String> strings(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getString(i));
        }
        return Collections.unmodifiableList(list);
    }

    public String getFormId() {
        return formId;
    }

    /** The form's entity (null for a form without data). */
    public String getEntity() {
        return entity;
    }

    /** bill | base | dynamic | report. */
    public String getType() {
        return type;
    }

    public String getCaption() {
        return caption;
    }

    public String getApp() {
        return app;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public Map<String, OperationMeta> getOperations() {
        return Collections.unmodifiableMap(operations);
    }

    /** The operation of that key, or null. */
    public OperationMeta getOperation(String key) {
        return operations.get(key);
    }

    public Map<String, String> getControls() {
        return Collections.unmodifiableMap(controls);
    }

    public List<String> getFilterFields() {
        return filterFields;
    }

    /** Toolbar item key to the key of the operation the item runs. */
    public Map<String, String> getItems() {
        return Collections.unmodifiableMap(items);
    }

    /** Fields a list shows (select list of its rows); empty when the metadata names none. */
    public List<String> getListFields() {
        return listFields;
    }

    /** An operation the host knows without metadata (refresh, close): its type is its key. */
    static OperationMeta builtIn(String key) {
        return new OperationMeta(key, key, key, Collections.emptyList());
    }

    /** Key of the entry whose rows the list shows, "" for a list of bills. */
    public String getListEntry() {
        return listEntry;
    }

    /** Class names of the batch-import plug-ins (BatchImportPlugin) of the form's import. */
    public List<String> getImportPlugins() {
        return importPlugins;
    }

    /** Class of the bill's voucher write-back plug-in (key "voucherWriteBack"), or null. */
    public String getVoucherWriteBack() {
        return voucherWriteBack;
    }

    /** A report form's query side (key "report"): queryPlugin, treePlugin and the list's columns. */
    public JSONObject getReport() {
        return report;
    }

    /** One operation of a form: key, standard type (save, submit, ..., donothing), name, plug-ins. */
    public static final class OperationMeta {

        private final String key;
        private final String type;
        private final String name;
        private final List<String> plugins;

        OperationMeta(String key, String type, String name, List<String> plugins) {
            this.key = key;
            this.type = type == null ? "donothing" : type;
            this.name = name == null ? key : name;
            this.plugins = plugins;
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public List<String> getPlugins() {
            return plugins;
        }
    }
}
