// Stand-in for the host platform's RequestContext.
package kd.bos.context;

/** The current request's user, organisation and account, bound by the host per request. */
public class RequestContext {

    public static RequestContext get() {
        throw new UnsupportedOperationException("RequestContext.get");
    }

    public static RequestContext getOrCreate() {
        throw new UnsupportedOperationException("RequestContext.getOrCreate");
    }

    public long getCurrUserId() {
        throw new UnsupportedOperationException("RequestContext.getCurrUserId");
    }

    public String getUserId() {
        throw new UnsupportedOperationException("RequestContext.getUserId");
    }

    public long getOrgId() {
        throw new UnsupportedOperationException("RequestContext.getOrgId");
    }

    public String getAccountId() {
        throw new UnsupportedOperationException("RequestContext.getAccountId");
    }
}
