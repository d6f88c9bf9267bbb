/*
 * Checks that list operations are refused per accounting org: searching org 100002 with account
 * 200003, where the user holds only view rights, makes "new" on the pct_init list fail with
 * exactly one notice naming the entity and operation, and no form is opened.
 */
package kd.macc.pct.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.form.ListView;
import kd.bos.host.form.Forms;
import kd.macc.pct.HostTest;

/**
 * 列表按操作校验核算组织的业务权限
 */
class PermissionListPluginTest extends HostTest {

    @BeforeEach
    void start() {
        startHost("fixture/base.json");
    }

    @Test
    void operationWithoutPermissionInTheOrgIsCancelledWithItsMessage() {
        // 用户在组织二只有查看权限
        ListView list = Forms.openList("pct_init", null);
        list.search(Map.of("org", "100002", "costaccount", "200003"));
        assertFalse(list.invokeOperation("new").isSuccess());
        assertEquals(1, list.getNotices().size());
        assertEquals("该核算组织无“归集项期初”的“新增”权限。", list.lastNotice().text());
        assertTrue(list.getShownForms().isEmpty());
    }
}
