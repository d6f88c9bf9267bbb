// Stand-in for the host platform's ImportBillData.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill read from an import file, as JSON (field key to value; references as objects). */
public class ImportBillData {

    private final JSONObject data;

    public ImportBillData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
