// Stand-in for the host platform's BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The filter selecting the base data of this entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        // Base data created by the org, or by none (shared); base data without a creating org is
        // shared by every org.
        if (EntityMetadataCache.getDataEntityType(entityName).findProperty("createorg") != null) {
            // Only the creating org is checked here. The platform's filter also follows the
            // entity's base data control strategy, so data assigned to the org but created
            // elsewhere is missing from this result.
            return new QFilter("createorg", "in", new Long[]{0L, orgId == null ? 0L : orgId});
        }
        return new QFilter("id", "is not null", null);
    }

    /**
     * The rate from one currency to another in an exchange rate table, valid on the date: the
     * bd_exrate row of the table and currency pair with the latest effective date not after the
     * date whose expiry date (if any) is not before it; 1 between a currency and itself; null
     * when the table has no such rate.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long targetCurrencyId,
            Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(targetCurrencyId) && srcCurrencyId != 0L) {
            return BigDecimal.ONE;
        }
        if (exRateTableId == null || srcCurrencyId == null || targetCurrencyId == null || date == null) {
            return null;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId);
        filter.and("orgcur", "=", srcCurrencyId);
        filter.and("cur", "=", targetCurrencyId);
        filter.and("effectdate", "<=", date);
        filter.and(new QFilter("expirydate", ">=", date).or(new QFilter("expirydate", "is null", null)));
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval", new QFilter[]{filter},
                "effectdate desc");
        for (DynamicObject rate : rates) {
            return rate.getBigDecimal("excval");
        }
        return null;
    }
}
