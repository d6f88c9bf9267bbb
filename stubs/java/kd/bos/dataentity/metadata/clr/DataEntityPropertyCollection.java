// Stand-in for the host platform's DataEntityPropertyCollection.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of an entity type, in order, also reachable by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    // Name index, rebuilt when the list size changes (properties are only ever appended).
    private transient Map<String, IDataEntityProperty> index;
    private transient Map<String, IDataEntityProperty> lowerIndex;
    private transient int indexedSize = -1;

    /** The property of that name (an exact match first, then ignoring case), or null. */
    public IDataEntityProperty get(String name) {
        if (indexedSize != size()) {
            Map<String, IDataEntityProperty> map = new HashMap<>();
            Map<String, IDataEntityProperty> lower = new HashMap<>();
            for (IDataEntityProperty property : this) {
                map.putIfAbsent(property.getName(), property);
                lower.putIfAbsent(property.getName().toLowerCase(Locale.ROOT), property);
            }
            index = map;
            lowerIndex = lower;
            indexedSize = size();
        }
        IDataEntityProperty p = index.get(name);
        return p != null || name == null ? p : lowerIndex.get(name.toLowerCase(Locale.ROOT));
    }
}
