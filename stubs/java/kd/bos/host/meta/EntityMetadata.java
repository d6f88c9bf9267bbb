// The in-process host stand-in: reads entity metadata files (classpath metadata/<entity>.json).
package kd.bos.host.meta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

/**
 * Entity types built from metadata files, cached by name. Format: see the host design notes
 * (name, table, fields, entries). Extra keys understood here: "type": "bill" | "base" (default:
 * bill when the entity has a billno field); "pk": "text" for an entity whose ids are text (the
 * entity-type objects, whose id is the entity number; without entries); a ref field may say
 * "parent": true and "longNumberDLM": "." to be the parent field of a tree; a mulref or entry may
 * give its "table".
 */
public final class EntityMetadata {

    public static final String FOLDER = "metadata";

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadata() {
    }

    /** The type of that entity; throws when no metadata file names it. */
    public static MainEntityType get(String entityName) {
        MainEntityType type = find(entityName);
        if (type == null) {
            throw new IllegalArgumentException("No entity metadata: " + FOLDER + "/" + entityName + ".json");
        }
        return type;
    }

    /** The type of that entity, or null when there is no metadata file for it. */
    public static MainEntityType find(String entityName) {
        if (entityName == null || entityName.isEmpty()) {
            return null;
        }
        MainEntityType type = CACHE.get(entityName);
        if (type != null) {
            return type;
        }
        String text = readResource(FOLDER + "/" + entityName + ".json");
        if (text == null) {
            return null;
        }
        type = parse(text);
        if (!entityName.equals(type.getName())) {
            throw new IllegalStateException("Metadata file " + entityName + ".json names entity " + type.getName());
        }
        MainEntityType prev = CACHE.putIfAbsent(entityName, type);
        return prev == null ? type : prev;
    }

    /** Names of all entities with a metadata file in a metadata/ folder of any classpath root. */
    public static List<String> allEntityNames() {
        return resourceNames(FOLDER);
    }

    /** Names (without ".json") of the JSON files in that folder of any classpath root, sorted. */
    public static List<String> resourceNames(String folder) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader().getResources(folder);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((dir, n) -> n.endsWith(".json"));
                    if (files != null) {
                        for (File f : files) {
                            names.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String n = entries.nextElement().getName();
                            if (n.startsWith(folder + "/") && n.endsWith(".json") && n.indexOf('/', folder.length() + 1) < 0) {
                                names.add(n.substring(folder.length() + 1, n.length() - 5));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list " + folder, e);
        }
        return new ArrayList<>(names);
    }

    /** Builds an entity type from the text of a metadata file (not cached). */
    public static MainEntityType parse(String json) {
        JSONObject obj = JSON.parseObject(json, Feature.OrderedField);
        String name = obj.getString("name");
        if (name == null) {
            throw new IllegalArgumentException("Entity metadata without a name");
        }
        JSONObject fields = obj.getJSONObject("fields");
        String kind = obj.getString("type");
        boolean bill = kind == null ? fields != null && fields.containsKey("billno") : "bill".equals(kind);
        MainEntityType type = bill ? new BillEntityType(name) : new MainEntityType(name);
        type.setAlias(obj.getString("table") != null ? obj.getString("table") : "t_" + name);
        if ("text".equals(obj.getString("pk"))) {
            TextProp pk = new TextProp("id");
            pk.setAlias("fid");
            type.registerProperty(pk);
            type.setPrimaryKey(pk);
        } else {
            addPk(type, "id", "fid");
        }
        addFields(type, name, fields);
        addEntries(type, name, obj.getJSONObject("entries"), 1);
        return type;
    }

    private static void addPk(DynamicObjectType type, String name, String column) {
        PKFieldProp pk = new PKFieldProp(name);
        pk.setAlias(column);
        type.registerProperty(pk);
        type.setPrimaryKey(pk);
    }

    private static void addEntries(DynamicObjectType owner, String tablePrefix, JSONObject entries, int level) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            String table = e.getString("table") != null ? e.getString("table") : "t_" + tablePrefix + "_" + key;
            EntryType item = new EntryType(key, table, owner, level == 1 ? "fid" : "fentryid");
            addPk(item, "id", level == 1 ? "fentryid" : "fdetailid");
            IntegerProp seq = new IntegerProp("seq");
            seq.setAlias("fseq");
            item.registerProperty(seq);
            addFields(item, tablePrefix + "_" + key, e.getJSONObject("fields"));
            addEntries(item, tablePrefix + "_" + key, e.getJSONObject("entries"), level + 1);
            owner.registerProperty(level == 1 ? new EntryProp(key, item) : new SubEntryProp(key, item));
        }
    }

    private static void addFields(DynamicObjectType owner, String tablePrefix, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object def = fields.get(key);
            JSONObject spec = def instanceof JSONObject o ? o : new JSONObject().fluentPut("type", def);
            String kind = spec.getString("type");
            String column = spec.getString("column");
            FieldProp prop;
            switch (kind == null ? "" : kind) {
                case "text" -> prop = new TextProp(key);
                case "decimal" -> prop = new DecimalProp(key);
                case "integer", "int" -> prop = new IntegerProp(key);
                case "long" -> prop = new LongProp(key);
                case "boolean" -> prop = new BooleanProp(key);
                case "date" -> prop = new DateProp(key);
                case "datetime" -> prop = new DateTimeProp(key);
                case "combo" -> prop = withItems(new ComboProp(key), spec.getJSONArray("items"));
                case "mulcombo" -> prop = withItems(new MulComboProp(key), spec.getJSONArray("items"));
                case "mltext" -> prop = new MuliLangTextProp(key);
                case "ref" -> {
                    String entity = required(spec, "entity", key);
                    prop = spec.getBooleanValue("parent")
                            ? new ParentBasedataProp(key, entity, spec.getString("longNumberDLM"))
                            : new BasedataProp(key, entity);
                    if (column == null) {
                        column = "f" + key + "id";
                    }
                }
                case "mulref" -> {
                    String entity = required(spec, "entity", key);
                    String table = spec.getString("table") != null ? spec.getString("table")
                            : "t_" + tablePrefix + "_" + key;
                    EntryType item = new EntryType(key, table, owner, "fid");
                    addPk(item, "pkid", "fpkid");
                    BasedataProp ref = new BasedataProp(MulBasedataProp.BASEDATA_PROP, entity);
                    ref.setAlias("fbasedataid");
                    item.registerProperty(ref);
                    owner.registerProperty(new MulBasedataProp(key, entity, item));
                    continue;
                }
                case "largetext" -> {
                    LargeTextProp large = new LargeTextProp(key);
                    large.setAlias(column != null ? column : "f" + key);
                    owner.registerProperty(large);
                    TextProp tag = new TextProp(large.getTagPropName());
                    tag.setAlias(large.getAlias() + "_tag");
                    owner.registerProperty(tag);
                    continue;
                }
                default -> throw new IllegalArgumentException("Unknown field type '" + kind + "' of field " + key
                        + " in " + owner.getName());
            }
            prop.setAlias(column != null ? column : "f" + key);
            owner.registerProperty(prop);
        }
    }

    private static String required(JSONObject spec, String key, String field) {
        String v = spec.getString(key);
        if (v == null) {
            throw new IllegalArgumentException("Field " + field + " needs \"" + key + "\"");
        }
        return v;
    }

    private static ComboProp withItems(ComboProp prop, JSONArray items) {
        if (items != null) {
            for (Object item : items) {
                if (item instanceof JSONObject o) {
                    String value = o.getString("value");
                    String name = o.getString("name");
                    prop.getComboItems().add(new ValueMapItem(value, new LocaleString(name != null ? name : value)));
                } else {
                    prop.getComboItems().add(new ValueMapItem(String.valueOf(item), new LocaleString(String.valueOf(item))));
                }
            }
        }
        return prop;
    }

    static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : EntityMetadata.class.getClassLoader();
    }

    /** The text of a classpath resource, or null when absent. */
    public static String readResource(String path) {
        try (InputStream in = loader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }
}
