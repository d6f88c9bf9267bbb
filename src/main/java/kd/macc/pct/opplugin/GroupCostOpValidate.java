/*
 * Rejects saving records whose cost account is a group cost account (group or corporate) running
 * in "eliminate markup" mode. validate acts only on the save operation. It collects the property
 * names of the first entity's type and resolves each distinct cost account once through
 * getCostAccountMap. It then checks every record against that map in validateSave. The account id
 * comes from "costaccount" when the type has it, otherwise from "collcostaccount", whether the
 * field holds a reference object or a raw id.
 */
package kd.macc.pct.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许新增。
 */
public class GroupCostOpValidate extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = getOperateKey();
		// Any other operation key returns without adding errors.
		if (!"save".equals(operateKey)) {
			return;
		}

		ExtendedDataEntity[] datas = this.dataEntities;
		if (CadEmptyUtils.isEmpty(datas)) {
			return;
		}
		// The names from the first entity's type are used to pick the account field for every
		// entity in the batch.
		Set<String> propertys = new HashSet<>(10);
		DataEntityPropertyCollection dataEntityProperties = datas[0].getDataEntity().getDataEntityType()
				.getProperties();
		for (IDataEntityProperty p : dataEntityProperties) {
			propertys.add(p.getName());
		}

		// Built once before the loop so each distinct account reaches GroupCostHelper only once,
		// not once per record.
		Map<Long, Boolean> costAccountMap = getCostAccountMap(propertys, datas);

		for (ExtendedDataEntity dataEntity : datas) {
			validateSave(dataEntity, propertys, costAccountMap);
		}
	}

	/**
	 * 根据当前业务单据内的成本账簿是否剔除加价模式的集团成本账簿，判断缓存击中，减少查询数据库的次数。
	 */
	private Map<Long, Boolean> getCostAccountMap(Set<String> propertys, ExtendedDataEntity[] datas) {

		// Maps each account id to true when records using it must be rejected. "costaccount" takes
		// precedence over "collcostaccount" if both exist, and an entity with neither keeps id 0.
		Map<Long, Boolean> costAccountMap = new HashMap<>(16);
		for (ExtendedDataEntity data : datas) {
			DynamicObject dynamicObject = data.getDataEntity();
			if (dynamicObject != null) {
				Long costAccount = 0L;
				if (propertys.contains("costaccount")) {
					// The field may hold a loaded reference object or a plain id, so the id is
					// read through "costaccount.id" or from the value itself.
					if (dynamicObject.get("costaccount") instanceof DynamicObject) {
						costAccount = dynamicObject.getLong("costaccount.id");
					} else {
						costAccount = dynamicObject.getLong("costaccount");
					}
				} else if (propertys.contains("collcostaccount")) {
					if (dynamicObject.get("collcostaccount") instanceof DynamicObject) {
						costAccount = dynamicObject.getLong("collcostaccount.id");
					} else {
						costAccount = dynamicObject.getLong("collcostaccount");
					}
				}

				// An id of 0 never enters the map, and an id already in the map skips the helper
				// calls.
				if (CadEmptyUtils.isEmpty(costAccount) || costAccountMap.containsKey(costAccount)) {
					continue;
				}
				// 如果不是集团成本账簿，或则不是“剔除加价”模式的成本账簿，则不需处理
				if (!GroupCostHelper.isGroupCostAccount(costAccount)
						&& !GroupCostHelper.isCropGroupCostAccount(costAccount)
						|| !GroupCostHelper.isEliminPrice(costAccount)) {
					// Because && binds tighter than ||, this reads as (neither group nor corporate
					// group) or not eliminate-price; e.g. a group account without eliminate-price
					// mode maps to false.
					costAccountMap.put(costAccount, false);
					continue;
				}
				costAccountMap.put(costAccount, true);
			}

		}
		return costAccountMap;
	}

	/**
	 * Extracts the account id the same way as getCostAccountMap; ids absent from the map,
	 * including 0, produce no error.
	 */
	protected void validateSave(ExtendedDataEntity dataEntity, Set<String> propertys,
			Map<Long, Boolean> costAccountMap) {
		if (dataEntity == null) {
			return;
		}
		if (dataEntity.getDataEntity() == null) {
			return;
		}

		Long costAccount = 0L;
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		if (propertys.contains("costaccount")) {
			if (dynamicObject.get("costaccount") instanceof DynamicObject) {
				costAccount = dynamicObject.getLong("costaccount.id");
			} else {
				costAccount = dynamicObject.getLong("costaccount");
			}
		} else if (propertys.contains("collcostaccount")) {
			if (dynamicObject.get("collcostaccount") instanceof DynamicObject) {
				costAccount = dynamicObject.getLong("collcostaccount.id");
			} else {
				costAccount = dynamicObject.getLong("collcostaccount");
			}
		}
		// containsKey keeps get from returning null, which would fail when unboxed.
		if (costAccountMap.containsKey(costAccount) && costAccountMap.get(costAccount)) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("集团成本核算“剔除加价”模式下，集团组织、法人组织的集团成本账簿不允许新增。",
					"GroupCostOpValidate_0", "macc-pct"));
		}

	}

}
