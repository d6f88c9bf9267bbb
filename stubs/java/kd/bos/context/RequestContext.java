// Stand-in for the host platform's RequestContext.
package kd.bos.context;

import kd.bos.host.Host;

/** The current request's user, organisation and account: the running host's state. */
public class RequestContext {

    private final Host host;

    private RequestContext(Host host) {
        this.host = host;
    }

    public static RequestContext get() {
        return new RequestContext(Host.current());
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public long getCurrUserId() {
        return host.getCurrentUserId();
    }

    public String getUserId() {
        return String.valueOf(host.getCurrentUserId());
    }

    public long getOrgId() {
        return host.getCurrentOrgId();
    }

    public String getAccountId() {
        return host.getAccountId();
    }
}
