// Stand-in for the host platform's DBRoute.
package kd.bos.db;

/** Names the database route ("cal", ...) a statement runs on. */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
