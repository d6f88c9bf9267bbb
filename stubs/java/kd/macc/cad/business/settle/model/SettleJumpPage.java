// Stand-in for the shared cost library's SettleJumpPage.
package kd.macc.cad.business.settle.model;

import java.util.HashMap;
import java.util.Map;

public class SettleJumpPage {

    private String name;
    private String openType;
    private String sourcepage;
    private Map<String, Object> param = new HashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public void setSourcepage(String sourcepage) {
        this.sourcepage = sourcepage;
    }

    public String getOpenType() {
        return openType;
    }

    public String getSourcepage() {
        return sourcepage;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param == null ? new HashMap<>() : param;
    }
}
