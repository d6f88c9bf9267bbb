// Stand-in for the host platform's SerializationUtils.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON (de)serialization of plain objects, beans and collections. */
public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }
}
