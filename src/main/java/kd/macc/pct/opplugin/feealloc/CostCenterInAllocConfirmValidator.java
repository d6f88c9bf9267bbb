/*
 * Checks fee allocation bills before they are confirmed, adding error messages to each failing
 * bill rather than throwing, so every bill in the batch is checked in one pass. The first pass
 * requires each bill to be in the allocated status and to have at least one entry row. The second
 * pass looks at each entry whose project currency differs from the bill currency and requires a
 * positive exchange rate from the entry's rate table on the bill's exchange date. Rates are looked
 * up through BaseDataServiceHelper and cached in one map shared by all bills of the batch.
 */
package kd.macc.pct.opplugin.feealloc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description: 			费用分摊单分摊确认校验类
 */
public class CostCenterInAllocConfirmValidator extends AbstractValidator {

	private static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void validate() {
		// 校验状态
		ExtendedDataEntity[] datas = this.dataEntities;
		// The status check and the empty-entry check are independent, so one bill can collect both
		// messages.
		for (ExtendedDataEntity dataEntity : datas) {
			DynamicObject data = dataEntity.getDataEntity();
			// 分摊状态
			if (!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(data.getString("allocstatus"))) {
				String tips = ResManager.loadKDString("单据在已分配状态才可以操作确认。",
						"CostCenterInAllocConfirmValidator_0", "macc-pct", new Object[0]);
				this.addErrorMessage(dataEntity, tips);
			}
			// 校验单据是否已包含分配结果
			DynamicObjectCollection entryEntity = data.getDynamicObjectCollection(ENTRY_ENTITY);
			if (CadEmptyUtils.isEmpty(entryEntity)) {
				String tips = ResManager.loadKDString("单据分配结果为空，不能确认，请检查。",
						"CostCenterInAllocConfirmValidator_1", "macc-pct", new Object[0]);
				this.addErrorMessage(dataEntity, tips);
			}
		}

		// 校验分录中项目币种与单据分摊币种的汇率是否可用
		this.validateExchangeRate();
	}

	/**
	 * 校验分录中项目币种与单据分摊币种的汇率是否可用
	 */
	private void validateExchangeRate() {
		if (CadEmptyUtils.isEmpty(this.dataEntities)) {
			return;
		}

		// Cache keys join the formatted exchange date, bill currency id, project currency id and
		// rate table id with underscores, so bills sharing all four reuse one lookup.
		Map<String, BigDecimal> rateCache = new HashMap<>(16);
		for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			Long currencyId = dynamicObject.getLong("currency.id");
			Date exchdate = dynamicObject.getDate("exchdate");
			DynamicObjectCollection entryList = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
			// Bills without entries were already reported in validate, so they are skipped here
			// without a second message.
			if (CadEmptyUtils.isEmpty(entryList)) {
				continue;
			}

			for (DynamicObject entry : entryList) {
				Long projectCny = entry.getLong("projectcny.id");
				Long exrateTable = entry.getLong("exratetable.id");
				// A missing project currency is reported with the cost object name, and checking
				// continues with the next entry of the same bill.
				if (CadEmptyUtils.isEmpty(projectCny)) {
					this.addErrorMessage(extendedDataEntity,
							String.format(ResManager.loadKDString("成本核算对象“%s”未获取到项目币种，请确认项目上的币种。",
									"CostCenterInAllocConfirmValidator_3", "macc-pct", new Object[0]),
									entry.getString("costobject.name")));
					continue;
				}
				// Entries already in the bill currency need no rate.
				if (projectCny.equals(currencyId)) {
					continue;
				}

				BigDecimal rate = null;
				// Without a rate table or an exchange date, rate stays null and is reported below
				// as missing.
				if (!CadEmptyUtils.isEmpty(exrateTable) && exchdate != null) {
					String cacheKey = String.format("%s_%s_%s_%s", DateUtils.formatDate(exchdate, "yyyy-MM-dd"),
							currencyId, projectCny, exrateTable);
					rate = rateCache.get(cacheKey);
					if (rate == null) {
						rate = BaseDataServiceHelper.getExchangeRate(exrateTable, currencyId, projectCny, exchdate);
						// Only found rates are cached, so a failed lookup is repeated for later
						// entries with the same key.
						if (rate != null) {
							rateCache.put(cacheKey, rate);
						}
					}
				}

				// A zero or negative rate is treated the same as a missing one.
				if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {
					DynamicObject projectCnyObj = entry.getDynamicObject("projectcny");
					// Falls back to the currency id as text when the currency name is not
					// available.
					String currencyName = projectCnyObj != null && projectCnyObj.getString("name") != null
							? projectCnyObj.getString("name")
							: String.valueOf(projectCny);
					this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
							"单据未获取到项目币种“%s”的有效汇率，请检查汇率表配置。", "CostCenterInAllocConfirmValidator_2", "macc-pct",
							new Object[0]), currencyName));
					// Stops at the first entry without a valid rate, so each bill gets at most one
					// rate message; the remaining bills are still checked.
					break;
				}
			}
		}
	}
}
