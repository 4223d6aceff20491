/*
 * Runs an S3-style storage client against Google Cloud using OAuth. The OAuth helper is configured
 * with Google's authorization and token endpoints and the cloud-platform scope at construction,
 * and again after each reset. Before every request, if no token was set explicitly and the helper
 * is ready, an expired authorization is renewed and the helper's bearer token is installed in the
 * base client. Config reads and writes send access and secret keys to the base client's
 * credentials, reject a fixed set of other option names, delegate OAuth options to the helper, and
 * pass the rest to the base class. Flag callbacks go to the owner when it implements
 * GoogleCloudConnectionListener.
 */
package SelveVik;

import java.util.Vector;

public class GoogleCloudConnection extends S3ClientBase<Request, Object, S3MultipartPart>
{
    /**
     * These three lists back getBucketList, getObjectList and getPartList, each of which recreates
     * its list if it has become null.
     */
    private Vector rows = new Vector();
    private Vector messages = new Vector();
    private Vector results = new Vector();

    private AuthHelper oauthHelper = null;
    /**
     * Holds a token set through setEndpointValue. While it is non-empty, sendRequest leaves the
     * endpoint value alone and does not install an OAuth bearer token.
     */
    private TextBuffer token = new TextBuffer();
    private GoogleCloudConnectionListener listener = null;
    /** Set once the constructor has configured OAuth, so reset() configures it again. */
    private boolean reinitAuth = false;

    public GoogleCloudConnection(Object owner, Object listener)
    {
        super(owner, listener, 2);

        oauthHelper = new AuthHelper(null, listener, this);
        oauthHelper.setEndpoints(
            "https://accounts.google.com/o/oauth2/auth",
            "https://accounts.google.com/o/oauth2/token",
            "https://www.googleapis.com/auth/cloud-platform"
        );
        oauthHelper.getSettings().setOfflineAccessMode(1);

        // The owner, not the listener argument, receives flag callbacks, and only when it
        // implements the interface.
        if (owner instanceof GoogleCloudConnectionListener) this.listener = (GoogleCloudConnectionListener)owner;
        reinitAuth = true;
    }

    @Override
    protected S3MultipartPart createValue()
    {
        return new S3MultipartPart();
    }

    @Override
    protected Vector getBucketList()
    {
        if (rows == null)
            rows = new Vector();
        return rows;
    }

    @Override
    protected Vector getObjectList()
    {
        if (messages == null)
            messages = new Vector();
        return messages;
    }

    @Override
    protected Vector getPartList()
    {
        if (results == null)
            results = new Vector();
        return results;
    }

    @Override
    public void setEndpointValue(String token)
    {
        this.token.setText(token);

        super.setEndpointValue(token);
    }

    @Override
    public String getEndpointValue()
    {
        // This returns the locally stored token rather than the base value. A bearer token
        // installed by sendRequest through super is therefore not reported here.
        return this.token.getText();
    }

    @Override
    public void reset()
    {
        super.reset();

        // Clearing the local token lets the next request install an OAuth bearer token again. The
        // base reset runs first, so the endpoints and mode are reapplied on top of it.
        this.token.clear();

        if (reinitAuth)
        {
            oauthHelper.setEndpoints(
                "https://accounts.google.com/o/oauth2/auth",
                "https://accounts.google.com/o/oauth2/token",
                "https://www.googleapis.com/auth/cloud-platform"
            );

            oauthHelper.getSettings().setOfflineAccessMode(1);
        }
    }

    /**
     * Returns or sets the configuration value for the specified attribute.
     *
     * @param   attr                The attribute whose value is needed.
     *
     * @return  The attribute value.
     *
     * @exception   ProviderException If the attribute name is not supported.
     */
    @Override
    protected String getConfigValue(ConfigSetting attr) throws ProviderException
    {
        // When an attribute carries a value, the key branches only store it, and an empty string
        // is returned.
        String value = "";

        if (attr.matchesName("AccessKey"))
        {
            if (attr.isBare()) value = getAccessKeyId();
			else setAccessKeyId(attr.getValue());
        }
        else if (attr.matchesName("SecretKey"))
        {
            if (attr.isBare()) value = getSecretKey();
			else setSecretAccessKey(attr.getValue());
        }
        else if (attr.matchesName("CopyPartRange") || attr.matchesName("EnableTransferAcceleration")
            || attr.matchesName("ProductToken") || attr.matchesName("ResponseCacheControl")
            || attr.matchesName("ResponseContentDisposition") || attr.matchesName("ResponseContentEncoding")
            || attr.matchesName("ResponseContentLanguage") || attr.matchesName("ResponseContentType")
            || attr.matchesName("ResponseExpires") || attr.matchesName("SessionToken")
            || attr.matchesName("UserToken") || attr.matchesName("UseServerSideEncryption")
            || attr.matchesName("UseTransferAcceleration"))
            throw new ProviderException(202, "Unknown config property name \"" + attr.getName() + "\".");
        else if (oauthHelper != null && oauthHelper.isOAuthProperty(attr))
        {
            // The OAuth check runs after the rejected names, so those names never reach the
            // helper.
            value = oauthHelper.getConfigValue(attr);
        }
        else if (attr.matchesName("LogLevel"))
        {
            if (attr.isBare()) value =  super.getConfigValue(attr);
            else
            {
                // A LogLevel write is passed to the helper first, then to the base class, whose
                // result is returned.
                oauthHelper.getConfigValue(attr);

                value = super.getConfigValue(attr);
            }
        }
        else value = super.getConfigValue(attr);

        return value;
    }

    @Override
    protected void sendRequest(String uri, int timeout, byte[] saved, int length, boolean flag)
    {
        // The bearer token goes through super.setEndpointValue, so the local token stays empty.
        // The check therefore repeats on every request and picks up a renewed token.
        if (oauthHelper.isReady() && token.length() == 0)
        {
            // authorize(false) runs only when the helper reports expiry, and the current bearer
            // token is reused otherwise.
            if (oauthHelper.isExpired()) oauthHelper.authorize(false);

            super.setEndpointValue(oauthHelper.getBearerToken());
        }

        super.sendRequest(uri, timeout, saved, length, flag);
    }

    @Override
    public void onFlags(int flag1, int flag2, boolean[] flag3)
    {
        // Without a listener, flags are ignored.
        if (listener != null)
        {
            listener.onFlags(flag1, flag2, flag3);
        }
    }
}
