// Stand-in for the host platform's BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter selecting the base data of this entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getBaseDataFilter");
    }

    /** The rate from one currency to another in an exchange rate table, valid on the date. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long targetCurrencyId,
            Date date) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.getExchangeRate");
    }
}
