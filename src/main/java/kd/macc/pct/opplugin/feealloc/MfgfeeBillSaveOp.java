/*
 * Save-operation plugin for manufacturing fee bills that normalises field values before the save
 * transaction and stamps group cost account fields after it. Before saving, it maps expense items
 * to their master ids with one batch call and clears the cost object unless the allocation mode is
 * C. It also fills missing project currency, rate table, exchange rate and project amount from the
 * bill's project. At the end of the transaction it classifies the cost accounts of bills whose
 * source type is NEW, reloads every saved bill, sets the group and crop group fields where its
 * account qualifies, and updates them.
 */
package kd.macc.pct.opplugin.feealloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MfgfeeBillImportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 制造费用保存
 */
public class MfgfeeBillSaveOp extends AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields listed here are loaded for the operation; the project, currency and amount fields
        // are read and written in beforeExecuteOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("currency");
        fieldKeys.add("expenseitem");
        fieldKeys.add("period");
        fieldKeys.add("amount");
        fieldKeys.add("srcsys");
        fieldKeys.add("costcenter");
        fieldKeys.add("productgroup");
        fieldKeys.add("allocmold");
        fieldKeys.add("source");
        fieldKeys.add("manuorg");
        fieldKeys.add("costobject");
        fieldKeys.add("costaccount");
        fieldKeys.add("projectnumber");
        fieldKeys.add("org");
        fieldKeys.add("appnum");
        fieldKeys.add("sourcetype");
        fieldKeys.add("srcbillnum");
        fieldKeys.add("exchdate");
        fieldKeys.add("bookdate");
        fieldKeys.add("projectcny");
        fieldKeys.add("exratetable");
        fieldKeys.add("exchrate");
        fieldKeys.add("projectamt");
        fieldKeys.add("totalamount");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MfgfeeBillSaveValidator());
        super.onAddValidators(e);
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        List<Long> expenseitemIdList = new ArrayList(16);

        for (DynamicObject data : datas) {
            long expenseitemId = data.getLong("expenseitem.id");
            expenseitemIdList.add(expenseitemId);
        }

        // One batch call maps every expense item id to its master id, so the loop below does no
        // per-bill lookups.
        Map<Long, Long> expenseitemMap = MfgfeeBillImportHelper.expenseitemIdToMasterId(expenseitemIdList);
        // Exchange rates are cached for this call only, keyed by rate table, both currencies and
        // the exchange date, so bills sharing all four reuse one rate.
        Map<String, BigDecimal> exchRateCache = new HashMap(16);

        for (DynamicObject data : datas) {
            String allocmold = data.getString("allocmold");
            // Only allocation mode C keeps a cost object; any other mode, including null, clears
            // it.
            if (!"C".equals(allocmold)) {
                data.set("costobject", (Object)null);
            }

            Long expenseitemMasterId = expenseitemMap.get(data.getLong("expenseitem.id"));
            // When an expense item has no master id mapping, the bill keeps its original expense
            // item.
            if (!CadEmptyUtils.isEmpty(expenseitemMasterId)) {
                data.set("expenseitem_id", expenseitemMasterId);
            }

            long projectId = data.getLong("projectnumber.id");
            if (!CadEmptyUtils.isEmpty(projectId)) {
                long existProjectCny = 0L;
                // Reference fields may hold a loaded object or a bare id, so both forms are read;
                // anything else counts as 0.
                if (data.get("projectcny") instanceof DynamicObject) {
                    existProjectCny = data.getLong("projectcny.id");
                } else if (data.get("projectcny") instanceof Long) {
                    existProjectCny = data.getLong("projectcny");
                }

                long existExratetable = 0L;
                if (data.get("exratetable") instanceof DynamicObject) {
                    existExratetable = data.getLong("exratetable.id");
                } else if (data.get("exratetable") instanceof Long) {
                    existExratetable = data.getLong("exratetable");
                }

                BigDecimal existExchrate = data.getBigDecimal("exchrate");
                BigDecimal existProjectAmt = data.getBigDecimal("projectamt");
                // If any one of the four project values is empty, currency and rate table are both
                // overwritten from the project, and the rate and amount are recalculated.
                if (CadEmptyUtils.isEmpty(existProjectCny) || CadEmptyUtils.isEmpty(existExratetable) || CadEmptyUtils.isEmpty(existExchrate) || CadEmptyUtils.isEmpty(existProjectAmt)) {
                    long tarCurrencyID = data.getLong("projectnumber.currency.id");
                    int amtPrecision = data.getInt("projectnumber.currency.amtprecision");
                    long exratetable = data.getLong("projectnumber.exratetable.id");
                    data.set("projectcny_id", tarCurrencyID);
                    data.set("exratetable_id", exratetable);
                    Long srcCurrencyID = 0L;
                    if (data.get("currency") instanceof DynamicObject) {
                        srcCurrencyID = data.getLong("currency.id");
                    } else if (data.get("currency") instanceof Long) {
                        srcCurrencyID = data.getLong("currency");
                    }

                    Date exchdate = data.getDate("exchdate");
                    BigDecimal exchrate = null;
                    // The boxed source id is unboxed for this comparison, so equal currency ids
                    // give a rate of exactly 1 without a lookup. A different currency with an
                    // empty project rate table leaves the rate null.
                    if (srcCurrencyID == tarCurrencyID) {
                        exchrate = BigDecimal.ONE;
                    } else if (!CadEmptyUtils.isEmpty(exratetable)) {
                        String cacheKey = exratetable + "_" + srcCurrencyID + "_" + tarCurrencyID + "_" + exchdate;
                        if (exchRateCache.containsKey(cacheKey)) {
                            exchrate = exchRateCache.get(cacheKey);
                        } else {
                            exchrate = BaseDataServiceHelper.getExchangeRate(exratetable, srcCurrencyID, tarCurrencyID, exchdate);
                            exchRateCache.put(cacheKey, exchrate);
                        }
                    }

                    // A null rate leaves exchrate and projectamt as they were.
                    if (exchrate != null) {
                        data.set("exchrate", exchrate);
                        BigDecimal totalamount = data.getBigDecimal("totalamount");
                        // Project amount is total times rate, rounded half up to the project
                        // currency's precision: 100.005 at rate 1 and precision 2 gives 100.01. A
                        // zero or null total leaves projectamt unchanged.
                        if (totalamount != null && totalamount.compareTo(BigDecimal.ZERO) != 0 && exchrate.compareTo(BigDecimal.ZERO) != 0) {
                            data.set("projectamt", totalamount.multiply(exchrate).setScale(amtPrecision, RoundingMode.HALF_UP));
                        }
                    }
                }
            }
        }

    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        Set<Object> fids = new HashSet(10);
        Set<Long> costAccountIdForNew = new HashSet(10);

        for (DynamicObject data : datas) {
            String sourceType = data.getString("sourcetype");
            // Only bills with source type NEW contribute cost accounts to the classification;
            // every bill's primary key is still collected for the reload.
            if ("NEW".equals(sourceType)) {
                Object costAccount = data.get("costaccount");
                if (costAccount instanceof DynamicObject) {
                    costAccountIdForNew.add(data.getLong("costaccount.id"));
                } else if (costAccount instanceof Long) {
                    costAccountIdForNew.add(data.getLong("costaccount"));
                }
            }

            fids.add(data.getPkValue());
        }

        Set<Long> grpAcs = new HashSet(10);
        Set<Long> cropAcs = new HashSet(10);

        for (Long costAccountId : costAccountIdForNew) {
            if (!grpAcs.contains(costAccountId) && !cropAcs.contains(costAccountId)) {
                // An account can be both a group and a crop group cost account, so both checks run
                // and it may land in both sets.
                if (GroupCostHelper.isGroupCostAccount(costAccountId)) {
                    grpAcs.add(costAccountId);
                }

                if (GroupCostHelper.isCropGroupCostAccount(costAccountId)) {
                    cropAcs.add(costAccountId);
                }
            }
        }

        // Stamping happens on freshly loaded copies of the saved bills, not on the operation's
        // in-memory entities.
        this.setEntity(fids, grpAcs, cropAcs);
    }

    private void setEntity(Set<Object> ids, Set<Long> grpAcs, Set<Long> cropAcs) {
        if (!CadEmptyUtils.isEmpty(ids)) {
            DynamicObject[] mfgFeeBill = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("pct_mfgfee"));
            if (!CadEmptyUtils.isEmpty(mfgFeeBill)) {
                for (DynamicObject bill : mfgFeeBill) {
                    Long costAccount = 0L;
                    if (bill.get("costaccount") instanceof DynamicObject) {
                        costAccount = bill.getLong("costaccount.id");
                    } else if (bill.get("costaccount") instanceof Long) {
                        costAccount = bill.getLong("costaccount");
                    }

                    // Membership is by account id alone, so any bill in the batch whose account
                    // was classified from a NEW bill is stamped, whatever its own source type.
                    if (grpAcs.contains(costAccount)) {
                        bill.set("grporg", bill.get("org"));
                        // For group accounts the bill's own org is copied into grporg alongside
                        // the account id.
                        bill.set("grpcostacccount", costAccount);
                    }

                    if (cropAcs.contains(costAccount)) {
                        bill.set("cropcostaccount", costAccount);
                    }
                }

                // All reloaded bills are written back in one update, including ones whose account
                // matched neither set.
                SaveServiceHelper.update(mfgFeeBill);
            }
        }
    }

}
