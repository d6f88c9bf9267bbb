// Stand-in for the shared cost library's ElementHelper.
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElementHelper {

    /**
     * Material id to its default {element id, sub-element id}: the material's row of
     * cad_subelement_material for the org (else for every org), else the row without a material
     * (the org's default, else everyone's); materials without any are left out.
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        Map<Long, Long[]> result = new HashMap<>();
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        Set<Long> materials = new HashSet<>(materialIds);
        materials.add(0L);
        QFilter filter = new QFilter("org", "in", new Long[]{0L, orgId == null ? 0L : orgId});
        filter.and(new QFilter("material", "in", materials).or(new QFilter("material", "is null", null)));
        Map<Long, Long[]> byMaterial = new HashMap<>();
        // rows of the org come after those for every org, so they win
        for (DynamicObject row : QueryServiceHelper.query("cad_subelement_material",
                "org.id org,material.id material,element.id element,subelement.id subelement", new QFilter[]{filter}, "org.id")) {
            byMaterial.put(row.getLong("material"), new Long[]{row.getLong("element"), row.getLong("subelement")});
        }
        for (Long material : materialIds) {
            Long[] def = byMaterial.getOrDefault(material, byMaterial.get(0L));
            if (def != null) {
                result.put(material, def);
            }
        }
        return result;
    }

    /**
     * Sets the row's "element" to the element the changed sub-element belongs to
     * (cad_elementdetail). An element already on the row that owns the sub-element is kept; a
     * cleared sub-element leaves the element as it is.
     */
    public static void setElement(PropertyChangedArgs e, IFormView view) {
        IDataModel model = view.getModel();
        for (ChangeData change : e.getChangeSet()) {
            Object newValue = change.getNewValue();
            long subElementId = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getLong("id")
                    : newValue instanceof Number ? ((Number) newValue).longValue() : 0L;
            if (subElementId == 0L) {
                continue;
            }
            DynamicObjectCollection rows = QueryServiceHelper.query("cad_elementdetail", "element.id element",
                    new QFilter[]{new QFilter("subelement", "=", subElementId)});
            if (rows.isEmpty()) {
                continue;
            }
            int row = change.getRowIndex();
            Object current = model.getValue("element", row);
            long currentId = current instanceof DynamicObject ? ((DynamicObject) current).getLong("id") : 0L;
            boolean keep = currentId != 0L && rows.stream().anyMatch(r -> r.getLong("element") == currentId);
            if (!keep) {
                model.setValue("element", rows.get(0).getLong("element"), row);
            }
        }
    }
}
