// Stand-in for the shared cost library's SubElementHelper.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Sub-elements (cad_subelement) belong to a category (type, e.g. "001"); one per category is the default. */
public class SubElementHelper {

    /**
     * {element id, sub-element id} of the default sub-element of the category, as the callers read
     * it ([0] element, [1] sub-element); the element is the one cad_elementdetail links it to. Base
     * data is shared by the orgs. Nulls when the category has no default.
     */
    public static Long[] getDefSubEleAndEleId(Long orgId, String type) {
        DynamicObject sub = QueryServiceHelper.queryOne("cad_subelement", "id",
                new QFilter[]{new QFilter("type", "=", type), new QFilter("isdefault", "=", true)});
        if (sub == null) {
            return new Long[]{null, null};
        }
        DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id element",
                new QFilter[]{new QFilter("subelement", "=", sub.getLong("id"))});
        return new Long[]{detail == null ? null : detail.getLong("element"), sub.getLong("id")};
    }
}
