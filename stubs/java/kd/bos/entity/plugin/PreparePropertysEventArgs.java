// Stand-in for the host platform's PreparePropertysEventArgs.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Collects the field keys an operation must load. */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
