/*
 * Picks a token store from the location and OAuth settings: null when neither applies, a named
 * memory store, a cloud credentials store, or a file-backed store.
 */
package SelveVik;

class TokenStoreFactory {
   public StorageAccess createTokenStore(ConnectionView source, String storeName, String location) throws Exception {
      // OAuth connections keep tokens in memory unless ForceStoreOAuthTokens parses as true.
      boolean inMemory = OAuthAuthenticator.usesOAuth(source) && !StringUtil.parseBooleanStrict(source.resolveName("ForceStoreOAuthTokens"), false);
      String path = StringUtil.orDefault(location, "");
      if (!inMemory && path.equals("")) {
         return null;
      } else if (path.startsWith("memory://")) {
         return NamedInstanceStore.getInstance(path);
      } else if (inMemory) {
         // The memory key combines storeName with the hash of OAuthSettingsLocation, so
         // connections that share both also share one store.
         return NamedInstanceStore.getInstance("memory://" + storeName + "/" + source.resolveName("OAuthSettingsLocation").hashCode());
      } else if (CloudCredentialsProvider.isCloudUri(path)) {
         return CloudCredentialsProvider.create(source, path);
      } else if (path.startsWith("externalToken://")) {
         throw ErrorBuilder.create(ErrorCategory.OAUTH, "externalToken:// indicates external token store, but none was configured");
      } else {
         return new FileLockHandler(StringUtil.expandPath(path));
      }
   }
}
