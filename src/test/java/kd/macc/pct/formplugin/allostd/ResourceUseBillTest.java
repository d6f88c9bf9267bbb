/*
 * Tests the pct_resourceuse bill through host views: list search values that become defaults for
 * new bills, F7 candidate filtering, field changes that clear other fields, Excel import through
 * Imports.run, list system import with its collection report and search-up to source bills, and
 * save validators run through OperationServiceHelper. A new host with the base and bills fixtures
 * starts before each test, so saves in one test are not seen by another. Assertions read the
 * view's model, the last shown form, or the bill reloaded from storage after an operation.
 */
package kd.macc.pct.formplugin.allostd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.form.BillView;
import kd.bos.host.form.Forms;
import kd.bos.host.form.Imports;
import kd.bos.host.form.ListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.HostTest;

/**
 * 资源耗用量归集单：录入、Excel引入与保存校验、列表系统引入与上查
 */
class ResourceUseBillTest extends HostTest {

    @BeforeEach
    void start() {
        // Runs before each test so every test starts from the same stored data.
        startHost("fixture/base.json", "fixture/bills.json");
    }

    private ListView openList() {
        ListView list = Forms.openList("pct_resourceuse", null);
        // The org and cost account search filters are what a bill added from this list takes as
        // its defaults.
        list.search(Map.of("org", "100001", "costaccount", "200002"));
        return list;
    }

    private static Set<Object> ids(List<Object> ids) {
        // Copies into a set so comparisons ignore candidate order.
        return new HashSet<>(ids);
    }

    /** 从列表新增，带出组织、账簿、成本中心及其工作中心；成本对象选择范围、默认工时与字段联动 */
    @Test
    void enterBillFromListWithDefaultsSelectorsAndFieldChanges() {
        ListView list = openList();
        // Adding a cost center filter makes the new bill take cost center 910101 and its work
        // center 910301.
        list.search(Map.of("costcenter", "910101"));
        list.itemClick("tblnew");
        BillView bill = list.openLastShown();
        DynamicObject data = bill.getModel().getDataEntity(true);
        assertEquals(100001L, data.getLong("org.id"));
        assertEquals(200002L, data.getLong("costaccount.id"));
        assertEquals(910101L, data.getLong("costcenter.id"));
        assertEquals(910301L, data.getLong("workcenter.id"));
        assertEquals("pct", data.getString("appnum"));
        // The cost center from the list filter cannot be edited, and the production org stays
        // hidden for this org.
        assertEquals(Boolean.FALSE, bill.getEnable("costcenter"));
        assertEquals(Boolean.FALSE, bill.getVisible("manuorg"));

        // 成本中心为本核算组织的；工作中心为成本中心对应的
        assertEquals(Set.of(800001L, 910101L), ids(Forms.candidateIds(bill.f7("costcenter"))));
        assertEquals(Set.of(910301L), ids(Forms.candidateIds(bill.f7("workcenter"))));
        // 本组织、本账簿、已审核、当期结束前记账的项目成本对象（CO12下期记账）
        bill.getModel().createNewEntryRow("entryentity");
        // Only 910501 qualifies; CO12 books next period and is left out.
        assertEquals(Set.of(910501L), ids(Forms.candidateIds(bill.f7("costobject", 0))));
        bill.getModel().setValue("costobject", 910501L, 0);
        // Choosing the cost object fills the row's work hour unit with id 10.
        assertEquals(10L, data.getDynamicObjectCollection("entryentity").get(0).getLong("workhour.id"));
        // 已在其他行的成本对象不再可选
        bill.getModel().createNewEntryRow("entryentity");
        // The only candidate is already on row 0, so row 1 has none.
        assertTrue(Forms.candidateIds(bill.f7("costobject", 1)).isEmpty());

        bill.getModel().setValue("processseq", "10");
        bill.getModel().setValue("operationno", "20");
        bill.getModel().setValue("manuorg", 100002L);
        // Both fields end empty once manuorg is set after them.
        assertEquals("", data.getString("processseq"));
        assertEquals("", data.getString("operationno"));

        // 手工新增的单据没有源单：上查只有提示
        bill.invokeOperation("searchup");
        // Search-up on a bill without a source gives only the tip notice, never a success notice.
        assertEquals(List.of("该单据不是从内部系统导入，不能上查。"), bill.getNoticeTexts("tip"));
        assertTrue(bill.getNoticeTexts("success").isEmpty());

        // 多工厂的核算组织选了生产组织时，成本中心为与该生产组织对应的
        bill = Forms.openBill("pct_resourceuse", Map.of("org", "911901"));
        assertEquals(Boolean.TRUE, bill.getVisible("manuorg"));
        assertEquals(Set.of(911931L, 911932L), ids(Forms.candidateIds(bill.f7("costcenter"))));
        bill.getModel().setValue("manuorg", 911911L);
        // Compared as a list because exactly one candidate is expected.
        assertEquals(List.of(911931L), Forms.candidateIds(bill.f7("costcenter")));
    }

    private static JSONObject row(String operationNo) {
        // One Excel row with base data referenced by number; only the operation number differs
        // between rows.
        JSONObject row = new JSONObject();
        row.put("org", Map.of("number", "ORG01"));
        row.put("costaccount", Map.of("number", "CA02"));
        row.put("costcenter", Map.of("number", "CC11"));
        row.put("workcenter", Map.of("number", "WC01"));
        row.put("bizdate", "2024-01-12");
        row.put("operationno", operationNo);
        row.put("entryentity", List.of(Map.of("costobject", Map.of("number", "CO11"), "workhour", Map.of("number", "H"),
                "facthour", 5, "factuse", 1)));
        return row;
    }

    /** Excel引入的单据标记来源、带出成本对象的物料和辅助属性；工序号超过4位被拒绝 */
    @Test
    void excelImportMarksRowsAndSaveRefusesLongOperationNumber() {
        ListView list = openList();
        list.itemClick("importdata");
        // The import form shown by "importdata" runs two rows: "20" passes and the five-digit
        // "12345" is refused.
        ImportLogger log = Imports.run(list.lastShownForm(), List.of(row("20"), row("12345")));

        assertEquals(1, log.getSuccessIds().size());
        // The rejected second row's message is read under key 2.
        assertTrue(log.getMessages().get(2).get(0).contains("工序号“12345”不合法，请输入4位或4位以内的正整数。"),
                log.getMessages().toString());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(log.getSuccessIds().get(0), "pct_resourceuse");
        assertEquals("EXCEL", bill.getString("source"));
        assertEquals("pct", bill.getString("appnum"));
        // 同编码的工作中心按行上的核算组织确定
        assertEquals(910301L, bill.getLong("workcenter.id"));
        // Book date and price date are both taken from the business date.
        assertEquals(bill.getDate("bizdate"), bill.getDate("bookdate"));
        assertEquals(bill.getDate("bizdate"), bill.getDate("pricedate"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        // Material and auxiliary property come from cost object CO11.
        assertEquals(910601L, entry.getLong("material.id"));
        assertEquals(910701L, entry.getLong("auxpty.id"));
    }

    /** 系统引入按规则归集源单、写归集报告；从列表和单据上查源单；查看归集报告列表；集团账簿的列表 */
    @Test
    void systemImportCollectsSourceBillsWithReportAndSearchUp() {
        ListView list = openList();
        // 过滤面板的成本中心只可选所选核算组织的成本中心
        assertEquals(Set.of(800001L, 910101L), Set.copyOf(list.filterF7("costcenter.id")));
        // 清空过滤面板的成本中心后，系统引入不再按原成本中心取源单
        list.search(Map.of("costcenter", "800001"));
        // Setting and then clearing the cost center filter makes sure the system import does not
        // keep the earlier cost center.
        list.search(Collections.singletonMap("costcenter", null));
        list.itemClick("sysimportcover");

        // 一张源单归集成功，另一张的成本对象记账日期晚于当期，保存被拒绝
        assertTrue(list.lastConfirm().getMessage().contains("成功1条，失败1条"), list.lastConfirm().getMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        FormShowParameter shown = list.lastShownForm();
        assertEquals("cad_colreport", shown.getFormId());
        // The report id is passed as a string custom parameter and parsed into a Long to load the
        // report.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(Long.valueOf((String) shown.getCustomParam("id")), "cad_colreport");
        assertEquals("PCT_RESOURCE", report.getString("colobj"));
        assertEquals(1, report.getInt("failqty"));
        DynamicObjectCollection rows = report.getDynamicObjectCollection("entryentity");
        assertTrue(rows.stream().anyMatch(r -> "PR002".equals(r.getString("srcbillno"))
                && r.getString("message").contains("成本核算对象记账日期大于当前期间结束日期")), rows.toString());

        DynamicObjectCollection bills = QueryServiceHelper.query("pct_resourceuse", "id,billstatus,source,srcbilltype,"
                + "entryentity.costobject.id costobject", new QFilter[]{new QFilter("srcbillid", "=", 910901L)});
        // Source 910901 yields two rows, one per cost object, 910501 and 600001, compared as a set
        // because the row order is not fixed.
        assertEquals(Set.of(910501L, 600001L), Set.of(bills.get(0).getLong("costobject"), bills.get(1).getLong("costobject")));
        assertEquals("C", bills.get(0).getString("billstatus"));
        assertEquals("SYS", bills.get(0).getString("source"));

        list.selectPks(bills.get(0).getLong("id"));
        list.itemClick("searchup");
        // Search-up from the list opens the process report 910901 the bill came from.
        BaseShowParameter source = (BaseShowParameter) list.lastShownForm();
        assertEquals("sfc_processreportbill", source.getFormId());
        assertEquals(910901L, source.getPkId());
        // 单据上查同样打开源单
        BillView form = Forms.openBill("pct_resourceuse", bills.get(0).getLong("id"));
        form.invokeOperation("searchup");
        source = (BaseShowParameter) form.lastShownForm();
        assertEquals("sfc_processreportbill", source.getFormId());
        assertEquals(910901L, source.getPkId());

        list.itemClick("colreport");
        assertEquals("PCT_RESOURCE", list.lastShownForm().getCustomParam("colobj"));
        list.selectPks(bills.get(0).getLong("id"));
        list.itemClick("searchconfig");
        // The rule view opens a list linked to rule 910821, the rule that collected this bill.
        assertEquals(List.of(910821L), new java.util.ArrayList<>(((ListShowParameter) list.lastShownForm()).getLinkQueryPkIdCollection()));

        // 集团账簿的列表也列出其下法人集团账簿（组织二）的单据
        list.search(Map.of("costaccount", "911801"));
        // Account 911801 lists bills of both 911901 and 911902.
        assertEquals(Set.of(911901L, 911902L), ids(list.getRowPks()));

        // 过滤面板的生产组织只可选有权限的、委托给所选核算组织的
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_org_biz_relation");
        relation.set("fromorg", 911911L);
        relation.set("toorg", 100001L);
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", 10L);
        perm.set("org", 911911L);
        perm.set("app", "pct");
        perm.set("entitynum", "pct_resourceuse");
        perm.set("permitem", "47150e89000000ac");
        SaveServiceHelper.save(new DynamicObject[]{relation, perm});
        assertEquals(List.of(911911L), list.filterF7("manuorg.id"));
    }

    /** 保存校验：序列号、工时单位、Excel引入的生产组织委托关系，集团“剔除加价”账簿 */
    @Test
    void saveValidatorsRefuseWithTheirMessages() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pct_resourceuse");
        bill.set("org", 100001L);
        bill.set("costaccount", 200002L);
        // Each set value breaks one validator: sequence "0", rows without a work hour unit, and an
        // Excel source whose production org 100002 has no delegation.
        bill.set("processseq", "0");
        bill.set("source", "EXCEL");
        bill.set("manuorg", 100002L);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("costobject", 910501L);
        row.set("facthour", new BigDecimal("2"));
        // 没有成本对象的行同样校验工时单位，行号照常累计
        DynamicObject row2 = bill.getDynamicObjectCollection("entryentity").addNew();
        row2.set("facthour", new BigDecimal("3"));
        // A single save reports every failing validator at once, which the four checks below rely
        // on.
        OperationResult save = OperationServiceHelper.executeOperate("save", "pct_resourceuse", new Object[]{bill}, null);
        assertFalse(save.isSuccess());
        assertTrue(save.getMessage().contains("序列号“0”不合法，请输入4位或4位以内的正整数。"), save.getMessage());
        assertTrue(save.getMessage().contains("保存失败，明细信息第1行，录入了实际工时，工时单位不能为空。"), save.getMessage());
        assertTrue(save.getMessage().contains("保存失败，明细信息第2行，录入了实际工时，工时单位不能为空。"), save.getMessage());
        assertTrue(save.getMessage().contains("导入失败，生产组织与核算组织没有委托关系，不能导入。"), save.getMessage());

        // Fixes the sequence, source and work hour units, so the group account rule is the only
        // remaining error and the message is compared exactly.
        bill.set("costaccount", 911801L);
        bill.set("processseq", "12");
        bill.set("source", "");
        row.set("workhour", 10L);
        row2.set("workhour", 10L);
        save = OperationServiceHelper.executeOperate("save", "pct_resourceuse", new Object[]{bill}, null);
        assertEquals("集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许新增。", save.getMessage());
    }
}
