// Stand-in for the host platform's FilterSchemeService.
package kd.bos.filter;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

/** Saved filter schemes of filter panels. */
public class FilterSchemeService {

    public static FilterScheme getDefaultSchemeFromAll(List<FilterScheme> schemes) {
        throw new UnsupportedOperationException("FilterSchemeService.getDefaultSchemeFromAll");
    }
}
