// Stand-in for the host platform's ImportLogger.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Log of a batch import: the messages of each imported row (1-based) and the ids of the bills stored. */
public class ImportLogger {

    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private final List<Object> successIds = new ArrayList<>();

    /** Records a message (an error) against the row. */
    public ImportLogger log(Integer rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** Records a bill stored from a row. */
    public void success(Object billId) {
        successIds.add(billId);
    }

    /** Row to its messages; rows without a message are left out. */
    public Map<Integer, List<String>> getMessages() {
        return Collections.unmodifiableMap(messages);
    }

    public List<Object> getSuccessIds() {
        return Collections.unmodifiableList(successIds);
    }
}
