// Stand-in for the host platform's FilterScheme.
package kd.bos.entity.filter;

/** A saved filter scheme of a filter panel; one of a panel's schemes may be its default. */
public class FilterScheme {

    private boolean defaultScheme;

    /**
     * Nothing in this stub sets the flag, so it is always false, whereas the platform can save a
     * scheme as the panel's default.
     */
    public boolean isDefaultScheme() {
        return defaultScheme;
    }
}
