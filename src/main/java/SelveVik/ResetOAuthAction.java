package SelveVik;

/**
 * Routine that starts or stops the cache listener and, for CREDENTIALS,
 * reloads the token store of every OAuth authenticator in the context chain.
 */
public class ResetOAuthAction extends BaseStatement {

    @Override
    public ResultRowCursor executeQuery() throws Exception {
        ResetStatement command = this.statement.asReset();
        // The listener may be absent, in which case start and stop are skipped and only the
        // credential reload below can run.
        MetadataChangeListener cacheListener = connBase.getListener();

        if (cacheListener != null) {
            if (command.isStart())
                cacheListener.start();
            else if (command.isStop())
                cacheListener.stop();
        }

        // The name comparison ignores case, so "credentials" also triggers the reload of every
        // authenticator in the chain.
        if (StringUtil.equalsIgnoreCase(command.getName(), "CREDENTIALS")) {
            for (ProviderConnection ctx = connBase.getContext(); ctx != null; ctx = ctx.reconnect()) {
                if (ctx instanceof OAuthAuthenticator) {
                    try {
                        ((OAuthAuthenticator)ctx).loadTokenStore();

                        // A ConnectionMetadataCache listener is stopped after each successful reload; a
                        // failed reload skips this and is only logged.
                        if (cacheListener != null && cacheListener instanceof ConnectionMetadataCache) {
                            cacheListener.stop();
                        }
                    }
                    catch (Exception ex) {
                        // A failure is logged per authenticator, so later authenticators in the
                        // chain are still reloaded.
                        connection.log(2,
                            Messages.LOG_CATEGORY,
                            MessageBundle.format(
                                "Parameter: {0}",
                                "ResetOAuth failed. Error:" + StringUtil.getMessage(ex)));
                    }
                }
            }
        }

        // Returns an empty result set with a fetch limit of zero.
        return new ResultSetBuilder(connBase, null).fetchLimit(0).getResultSet();
    }
}
