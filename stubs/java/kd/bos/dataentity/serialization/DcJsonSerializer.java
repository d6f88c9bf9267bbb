// Stand-in for the host platform's DcJsonSerializer.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.store.Fixtures;

/**
 * Reads data entities from JSON. The host's entity JSON is the fixture row format: an object of
 * field values, references as ids (or {"id": ..}), entries as arrays of rows, multi-references as
 * id arrays.
 */
public class DcJsonSerializer {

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
}
