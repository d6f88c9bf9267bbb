// Stand-in for the host platform's OperateOption.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named string variables passed along with an operation. */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** Puts the variable's value into {@code value} and returns true when it is set. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.value = variables.get(name);
        return true;
    }
}
