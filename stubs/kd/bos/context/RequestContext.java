/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.context;

/**
 * The current request: who is logged in and in which org. The driver sets it with
 * RequestContext.set(userId, orgId).
 */
public class RequestContext {
    private static volatile RequestContext current = new RequestContext(0L, 0L);

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Stand-in extra: logs in as a user in an org. */
    public static void set(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public long getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    /** The server's address as clients reach it: the setting stub.server, this machine by default. */
    public String getServerUrl() {
        return System.getProperty("stub.server", "http://localhost:8080/ierp");
    }
}
