// Stand-in of the form platform (host), written for this project.
package kd.bos.context;

/** The current user and client, set by the console or tests. */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private String userAgent = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent == null ? "" : userAgent;
    }
}
