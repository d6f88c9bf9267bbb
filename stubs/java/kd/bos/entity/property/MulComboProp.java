// Stand-in for the host platform's MulComboProp.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A multi-select combo field and its items. */
public class MulComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public MulComboProp(String name) {
        super(name);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
