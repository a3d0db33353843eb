/*
 * Holds an access token with its optional scope and expiry time, as issued by an AuthClient. Only
 * code in the same package can create one or change its scope and expiry, and the token string
 * itself has no setter. Refreshing is passed back to the issuing client instead of being done
 * here.
 */
package unnamed;

import java.util.Date;

public class AccessToken
{
    private final AuthClient tokenManager;
    private String scope;
    private String token;
    private Date expiredDate;

    AccessToken(AuthClient manager, String token, String scope, Date expiredDate)
    {
        this.tokenManager = manager;
        this.token = token;
        this.scope = scope;
        this.expiredDate = expiredDate;
    }

    public String getToken()
    {
        return this.token;
    }

    void setScope(String scope)
    {
        this.scope = scope;
    }

    void setExpiredDate(Date expiredDate)
    {
        this.expiredDate = expiredDate;
    }

    /**
     * A null expiry means the token never counts as expired; otherwise it is expired once the
     * expiry time is at or before now.
     */
    public boolean isExpired()
    {
        return (this.expiredDate != null) && (this.expiredDate.getTime() <= System.currentTimeMillis());
    }

    /**
     * Synchronized on this token, so two refresh calls on the same token run one after the other.
     */
    public synchronized void refresh()
    {
        this.tokenManager.touchToken();
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("AccessToken[token=\"%s\"", this.token));
        if (this.scope != null) {
            builder.append(String.format(", scope=\"%s\"", this.scope));
        }
        // The scope part is left out when scope is null, giving AccessToken[token="x",
        // expiredDate="null"].
        return builder.append(String.format(", expiredDate=\"%s\"]", this.expiredDate)).toString();
    }
}
