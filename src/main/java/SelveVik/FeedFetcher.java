package SelveVik;

/**
 * Fetches a feed over HTTP with the driver's own HTTP client (ComponentBase) and feeds the
 * response to a FeedHandler bound to the execution context. RemoteFeedLoader does the same with
 * java.net when the native Java caller is chosen (RequestSession.useNativeJavaCaller).
 */
public class FeedFetcher implements ColumnAction {
   private String url = "";

   public FeedFetcher(String url) {
      this.url = url;
   }

   @Override
   public void apply(Context qctx, boolean caching) throws CodedException2 {
      String feedUrl = url;
      try {
         // Options are registered under the URL without its query, as RemoteFeedLoader reads them.
         FeedOptions options = (FeedOptions)qctx.registry.get(FeedUtils.stripQuery(feedUrl));
         ComponentBase http = new ComponentBase();
         if (options != null) {
            if (options.user != null) http.setUser(options.user);
            if (options.password != null) http.setPassword(options.password);
            if (options.headers != null) http.setOtherHeaders(options.headers);
            if (options.proxyHost != null) {
               http.setProxyHost(options.proxyHost);
               if (options.proxyPort > 0) http.getProxySettings().setPort(options.proxyPort);
               if (options.proxyUser != null) http.setProxyUser(options.proxyUser);
               if (options.proxyPassword != null) http.getProxySettings().setPassword(options.proxyPassword);
               http.setProxySsl(options.proxySslType);
            }
         }

         // Only POST and PUT send a body (the current item's parameters); anything else is a GET.
         if (options != null && ("POST".equals(options.method) || "PUT".equals(options.method))) {
            http.setContentType("application/x-www-form-urlencoded");
            http.setPostData(FeedUtils.buildParamString(qctx.currentItem()).getBytes("UTF-8"));
            if ("POST".equals(options.method))
               http.post(feedUrl);
            else
               http.put(feedUrl);
         } else {
            http.get(feedUrl);
         }

         byte[] body = http.getResponseBody();
         FeedHandler parser = new FeedHandler(qctx);
         parser.parseString(body == null ? "" : new String(body, "UTF-8"));

         // Parser errors are collected while parsing and raised once the whole body is read.
         if (parser.getError() != null) {
            throw new CodedException2(parser.getError(), parser.getErrorMessage());
         }
      }
      catch (CodedException2 ce) {
         throw ce;
      }
      catch (Exception e) {
         throw new CodedException2("rsb:remote_feed_call", "Failed to get the feed '" + feedUrl +
                                   "' because of the following error. " + e.getMessage());
      }
   }
}
