/*
 * Save-operation plugin for resource use bills. It asks the framework to load the listed fields
 * and registers the group cost validator and ResourceUseSaveOpValidate. Before the transaction, it
 * copies each row's cost object auxiliary property and material onto the detail rows of
 * Excel-imported bills. After the transaction, it reloads the saved bills that have no source bill
 * and copies bizdate into pricedate.
 */
package kd.macc.pct.opplugin.allostd;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.pct.opplugin.GroupCostOpValidate;

/**
 * 资源耗用保存插件
 */
public class ResourceUseSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys must be loaded so the validators and the later steps can read them, e.g.
        // "source", "costobject", "srcbillid", "bizdate" and "costaccount".
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("facthour");
        fieldKeys.add("factuse");
        fieldKeys.add("factbatch");
        fieldKeys.add("version");
        fieldKeys.add("auxpty");
        fieldKeys.add("material");
        fieldKeys.add("workhour");
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("source");
        fieldKeys.add("costaccount");
        fieldKeys.add("srcbillid");
        fieldKeys.add("bizdate");
        fieldKeys.add("pricedate");
        fieldKeys.add("appnum");
        fieldKeys.add("costobject");
        fieldKeys.add("processseq");
        fieldKeys.add("operationno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both run on save; GroupCostOpValidate finds "costaccount" among the loaded properties
        // and reads the account from it.
        e.addValidator(new GroupCostOpValidate());
        e.addValidator(new ResourceUseSaveOpValidate());
    }

    /**
     * Excel引入的单据，将成本核算对象的辅助属性、物料赋值到明细行
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            String source = data.getString("source");
            // Only bills marked by the batch import hook are defaulted; the comparison ignores
            // case.
            if ("EXCEL".equalsIgnoreCase(source)) {
                List<DynamicObject> entryEntity = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryEntity) {
                    DynamicObject costObject = dynamicObject.getDynamicObject("costobject");
                    if (costObject == null) {
                        continue;
                    }
                    // The ids are written directly to the "_id" fields; an id of 0 leaves the
                    // row's current value unchanged.
                    long auxptyId = costObject.getLong("auxpty.id");
                    if (!CadEmptyUtils.isEmpty(auxptyId)) {
                        dynamicObject.set("auxpty_id", auxptyId);
                    }
                    Long material = costObject.getLong("material.id");
                    if (!CadEmptyUtils.isEmpty(material)) {
                        dynamicObject.set("material_id", material);
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only bills whose source bill id is 0 are collected, so bills generated from another bill
        // keep their price date.
        Set<Long> resIds = new HashSet<>(16);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long srcBillId = dataEntity.getLong("srcbillid");
            if (CadEmptyUtils.isEmpty(srcBillId)) {
                resIds.add(dataEntity.getLong("id"));
            }
        }
        if (resIds.isEmpty()) {
            return;
        }
        // The bills are reloaded by id as "sca_resourceuse" and written back with update, so
        // pricedate ends up equal to bizdate once the save transaction has finished.
        DynamicObject[] ress = BusinessDataServiceHelper.load(resIds.toArray(),
                MetadataServiceHelper.getDataEntityType("sca_resourceuse"));
        for (DynamicObject res : ress) {
            res.set("pricedate", res.getDate("bizdate"));
        }
        SaveServiceHelper.update(ress);
    }
}
