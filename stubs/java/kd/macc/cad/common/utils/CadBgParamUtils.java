// Stand-in for the shared cost library's CadBgParamUtils.
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Background parameters live in the store (cad_bgparam: one row per key); unset keys give the default. */
public class CadBgParamUtils {

    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter[]{new QFilter("key", "=", key)});
        return row == null || row.getString("value") == null ? defaultValue : row.getString("value");
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        String value = getCadBgParamForString(key, null);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }
}
