// The in-process host stand-in: imports fixture files (JSON) into the store.
package kd.bos.host.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.meta.EntityMetadata;

/**
 * A fixture: {"entity": [ {row}, ... ], ...}. A row gives "id" and field values; references as
 * ids (or {"id": ..}); entries as arrays of rows; multi-references as id arrays; multi-language
 * text as plain strings; dates as "yyyy-MM-dd[ HH:mm:ss]". Entities are saved in file order.
 */
public final class Fixtures {

    private Fixtures() {
    }

    public static void load(String resource) {
        String text = EntityMetadata.readResource(resource);
        if (text == null) {
            throw new IllegalArgumentException("No fixture resource: " + resource);
        }
        JSONObject root = JSON.parseObject(text, Feature.OrderedField);
        for (String entity : root.keySet()) {
            MainEntityType type = EntityMetadata.get(entity);
            JSONArray rows = root.getJSONArray(entity);
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = new DynamicObject(type);
                try {
                    fill(obj, rows.getJSONObject(i));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Fixture " + resource + ", " + entity + " row " + (i + 1) + ": "
                            + e.getMessage(), e);
                }
                objs.add(obj);
            }
            Orm.save(objs.toArray(new DynamicObject[0]));
        }
    }

    /** Sets the values of a JSON row on a typed object (entries and multi-references included). */
    public static void fill(DynamicObject obj, Map<String, Object> json) {
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            IDataEntityProperty p = type.findProperty(key);
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection items = obj.getDynamicObjectCollection(key);
                for (Object item : asArray(key, value)) {
                    DynamicObject row = items.addNew();
                    if (item instanceof Map<?, ?> m) {
                        fill(row, castMap(m));
                    } else {
                        row.set(MulBasedataProp.BASEDATA_PROP, item);
                    }
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : asArray(key, value)) {
                    if (!(item instanceof Map<?, ?> m)) {
                        throw new IllegalArgumentException("Entry " + key + " rows must be objects");
                    }
                    fill(rows.addNew(), castMap(m));
                }
            } else if (p instanceof BasedataProp && value instanceof Map<?, ?> m) {
                obj.set(key, m.get("id"));
            } else {
                obj.set(key, value);
            }
        }
    }

    private static List<?> asArray(String key, Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            return list;
        }
        throw new IllegalArgumentException(key + " takes an array");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }
}
