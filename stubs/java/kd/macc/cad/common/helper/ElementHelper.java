// Stand-in for the shared cost library's ElementHelper.
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

public class ElementHelper {

    /** Material id to its default {element id, sub-element id}. */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        throw new UnsupportedOperationException("ElementHelper.getDefSubEles");
    }

    /** Sets the element that belongs to a changed sub-element. */
    public static void setElement(PropertyChangedArgs e, IFormView view) {
        throw new UnsupportedOperationException("ElementHelper.setElement");
    }
}
