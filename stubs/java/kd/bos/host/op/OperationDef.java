// The in-process host stand-in: one operation of a form (key, standard behaviour, name, op plug-ins).
package kd.bos.host.op;

import java.util.List;

public record OperationDef(String key, String type, String name, List<String> plugins) {

    public OperationDef {
        plugins = plugins == null ? List.of() : List.copyOf(plugins);
        name = name == null || name.isEmpty() ? key : name;
    }
}
