// Stand-in for the host platform's FilterSchemeService.
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

/** Saved filter schemes of filter panels. */
public class FilterSchemeService {

    /** The scheme marked as default among those given, or null. */
    public static FilterScheme getDefaultSchemeFromAll(List<FilterScheme> schemes) {
        if (schemes != null) {
            for (FilterScheme scheme : schemes) {
                if (scheme.isDefaultScheme()) {
                    return scheme;
                }
            }
        }
        return null;
    }
}
