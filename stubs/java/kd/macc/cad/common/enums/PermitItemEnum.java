// Stand-in for the shared cost library's PermitItemEnum.
package kd.macc.cad.common.enums;

// Permission items: key = the platform's permission item id, desc = its display name.
// Ids seen in the callers: view 47150e89000000ac, new 47156aff000000ac, allocation
// 80513208000000ac. The other ids are not visible there; their keys are plain placeholders.
public enum PermitItemEnum {
    ITEM_VIEW("47150e89000000ac", "查看"),
    ITEM_NEW("47156aff000000ac", "新增"),
    ITEM_COPY("item_copy", "复制"),
    ITEM_MODIFY("item_modify", "修改"),
    ITEM_DELETE("item_delete", "删除"),
    ITEM_SUBMIT("item_submit", "提交"),
    ITEM_UNSUBMIT("item_unsubmit", "撤销"),
    ITEM_AUDIT("item_audit", "审核"),
    ITEM_UNAUDIT("item_unaudit", "反审核"),
    ITEM_MATALLOC_IMPORT("item_matalloc_import", "引入数据"),
    ITEM_ALLOCATION("80513208000000ac", "分配"),
    ITEM_CONFIRM("item_confirm", "确认"),
    ITEM_UNCONFIRM("item_unconfirm", "反确认"),
    ITEM_GENERATEVOUCHER("item_generatevoucher", "生成凭证"),
    ITEM_DELETEVOUCHER("item_deletevoucher", "删除凭证"),
    ITEM_IMPORTCROPDATA("item_importcropdata", "引用法人核算数据");

    private final String key;
    private final String desc;

    PermitItemEnum(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    // Display name of the item with this key, or null for an unknown key.
    public static String getDesc(String key) {
        for (PermitItemEnum item : values()) {
            if (item.key.equals(key)) {
                return item.desc;
            }
        }
        return null;
    }
}
