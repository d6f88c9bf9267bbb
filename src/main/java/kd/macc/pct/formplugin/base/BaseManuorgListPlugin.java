/*
 * Base for list plugins that read the chosen accounting and production organizations from the page
 * cache, where they are kept as JSON arrays, and turn the production organizations into a query
 * filter on the manuorg field.
 */
package kd.macc.pct.formplugin.base;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 核算组织、生产组织列表基类：页面缓存中的核算组织、生产组织及生产组织过滤
 */
public abstract class BaseManuorgListPlugin extends PermissionListPlugin {

    /**
     * 核算组织、生产组织的过滤字段，也是页面缓存的key
     */
    protected String ORG_FIELD = "org";
    protected String MANUORG_FIELD = "manuorg";

    /**
     * 页面缓存中所选的核算组织（JSON数组），未选时为null
     */
    protected List<Object> getOrgCache() {
        return getCacheList(getOrgCacheKey());
    }

    /**
     * 页面缓存中所选的生产组织（JSON数组），未选时为null
     */
    protected List<Object> getManuOrgCache() {
        return getCacheList(getManuOrgCacheKey());
    }

    /**
     * 按生产组织过滤，未选生产组织时为null
     */
    protected QFilter getManuOrgQFilter() {
        List<Object> manuOrgs = getManuOrgCache();
        // Null and empty lists both mean no restriction, so callers get a null filter and must
        // handle it.
        if (manuOrgs == null || manuOrgs.isEmpty()) {
            return null;
        }
        // Each cached id goes through its string form to Long, so numbers and numeric strings both
        // work, e.g. "101" becomes 101L.
        return new QFilter(MANUORG_FIELD, "in", manuOrgs.stream().map(id -> Long.valueOf(id.toString())).toArray());
    }

    protected List<Object> getCacheList(String cacheKey) {
        String value = this.getPageCache().get(cacheKey);
        // A missing or empty cache entry returns null rather than an empty list.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        return SerializationUtils.fromJsonString(value, List.class);
    }
}
