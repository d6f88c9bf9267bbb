/*
 * Null-or-empty checks for collections, arrays, strings, numbers and platform objects, each paired
 * with an isNotEmpty negation for most overloads. Several overloads also treat zero as empty. For
 * a String that means "0" or blank text, for Long, Integer and BigDecimal a zero value, and for a
 * DynamicObject a zero id.
 */
package kd.macc.pct.algox.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONArray;

public class PctAlgoxEmptyOrZeroUtils {
	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}

	@SdkDeprecated
	public static boolean isEmpty(List list) {
		return list == null || list.isEmpty();
	}

	public static boolean isEmpty(String str) {
		// Blank text counts as empty after trimming, and so does exactly "0". For example, "  "
		// and "0" are empty, while "00" is not.
		return str == null || str.trim().length() == 0 || "0".equals(str);
	}

	public static boolean isEmpty(Map map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Set set) {
		return set == null || set.isEmpty();
	}

	public static boolean isEmpty(Long item) {
		return item == null || item.longValue() == 0L;
	}

	public static boolean isEmpty(DynamicObjectCollection item) {
		return item == null || item.isEmpty();
	}

	public static boolean isEmpty(Object[] item) {
		return item == null || item.length == 0;
	}

	public static boolean isEmpty(int[] arr) {
		return arr == null || arr.length < 1;
	}

	public static boolean isEmpty(ListSelectedRowCollection rows) {
		return rows == null || rows.size() == 0;
	}

	public static boolean isEmpty(DynamicObject object) {
		// An object whose id field reads 0 is treated as empty, which is how unsaved or blank
		// records are recognised here.
		return object == null || isEmpty(Long.valueOf(object.getLong("id")));
	}

	public static boolean isEmpty(Integer object) {
		return object == null || object.intValue() == 0;
	}

	public static boolean isEmpty(JSONArray object) {
		// A one-element array counts as empty when that element's string value passes the String
		// check. For example, [""] and ["0"] are both empty.
		return (object == null || object.size() == 0) || (object.size() == 1 && isEmpty(object.getString(0)));
	}

	public static boolean isEmpty(BigDecimal object) {
		// Compared via doubleValue, so 0.00 and -0 count as empty.
		return (object == null || object.doubleValue() == 0.0D);
	}

	public static boolean isNotEmpty(Collection collection) {
		return !isEmpty(collection);
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isNotEmpty(Map map) {
		return !isEmpty(map);
	}

	public static boolean isNotEmpty(Set set) {
		return !isEmpty(set);
	}

	public static boolean isNotEmpty(Long item) {
		return !isEmpty(item);
	}

	public static boolean isNotEmpty(DynamicObjectCollection item) {
		return !isEmpty(item);
	}

	public static boolean isNotEmpty(Object[] item) {
		return !isEmpty(item);
	}

	public static boolean isNotEmpty(DynamicObject object) {
		return !isEmpty(object);
	}

	public static boolean isNotEmpty(Integer object) {
		return !isEmpty(object);
	}

	public static boolean isNotEmpty(JSONArray object) {
		return !isEmpty(object);
	}

	public static boolean isNotEmpty(BigDecimal object) {
		return !isEmpty(object);
	}
}
