// Stand-in for the host platform's RowMapper.
package kd.bos.form.operate.webapi;

import java.util.Map;

/** One imported row, as the source object of import events: field key to imported value. */
public class RowMapper {

    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
