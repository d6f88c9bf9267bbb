// Stand-in for the host platform's FilterScheme.
package kd.bos.entity.filter;

/** A saved filter scheme of a filter panel. */
public class FilterScheme {
}
