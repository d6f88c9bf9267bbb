// Stand-in for the host platform's DcJsonSerializer.
package kd.bos.dataentity.serialization;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.store.Fixtures;

/**
 * Writes data entities to JSON and reads them back. The host's entity JSON is the fixture row
 * format: an object of field values, references as ids (or {"id": ..}), entries as arrays of rows,
 * multi-references as id arrays, dates as "yyyy-MM-dd HH:mm:ss.SSS"; empty values are left out.
 */
public class DcJsonSerializer {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    /** A new object of the binder's type filled from the JSON; {@code target} is not used. */
    public Object deserializeFromString(String json, Object target) {
        JSONObject obj = JSON.parseObject(json, Feature.OrderedField);
        DynamicObject result = new DynamicObject(binder.getDataEntityType());
        if (obj != null) {
            Fixtures.fill(result, obj);
        }
        return result;
    }

    /** The JSON of a data entity (with its entries and multi-references); {@code options} is not used. */
    public String serializeToString(Object dataEntity, Object options) {
        return JSON.toJSONString(toJson((DynamicObject) dataEntity), SerializerFeature.DisableCircularReferenceDetect);
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof MulBasedataProp) {
                JSONArray ids = new JSONArray();
                for (DynamicObject item : obj.getDynamicObjectCollection(name)) {
                    long id = item.getLong(MulBasedataProp.BASEDATA_PROP + "_id");
                    if (id != 0L) {
                        ids.add(id);
                    }
                }
                if (!ids.isEmpty()) {
                    json.put(name, ids);
                }
            } else if (p instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(toJson(row));
                }
                if (!rows.isEmpty()) {
                    json.put(name, rows);
                }
            } else if (p instanceof BasedataProp) {
                long id = obj.getLong(name + "_id");
                if (id != 0L) {
                    json.put(name, id);
                }
            } else {
                Object value = obj.get(p);
                if (value instanceof LocaleString locale) {
                    value = locale.getLocaleValue();
                } else if (value instanceof Date date) {
                    value = new SimpleDateFormat(DATE_FORMAT).format(date);
                }
                if (value != null && !(("id".equals(name) || "seq".equals(name)) && value instanceof Number n
                        && n.longValue() == 0L)) {
                    json.put(name, value);
                }
            }
        }
        return json;
    }
}
