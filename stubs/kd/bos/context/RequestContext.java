/*
 * Stand-in for the host platform's request context: the current user, set by the setting
 * standin.user (default 1).
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.getLong("standin.user", 1L);
    }
}
