/*
 * Fetches a remote feed over URLConnection and feeds the response, line by line, to a FeedHandler
 * bound to the query context. apply looks up per-feed options in the context registry, keyed by
 * the URL without its query string. When those options ask for POST or PUT, it sets the method and
 * writes the current item as a parameter string before reading. Parser errors are thrown with the
 * parser's own code, and any other failure becomes CodedException2 "rsb:remote_feed_call" with the
 * URL and cause.
 */
package SelveVik;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class RemoteFeedLoader implements ColumnAction {
   /**
    * Appended to url to form the request address.
    */
   private String query = "";
   private FeedHandler parser = null;
   private String url = "";
   private URLConnection connection = null;
   
   public RemoteFeedLoader(String url) {
      this.url = url;
   }
   
   /**
    * setDoOutput has to come before getOutputStream, and the body has to be written before
    * getInputStream sends the request and reads the response.
    */
   private void writeRequestBody(Attribute item) throws Exception {
      connection.setDoOutput(true);
      OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
      wr.write(FeedUtils.buildParamString(item));
      wr.close();
   }
   
   @Override
   public void apply(Context qctx, boolean caching) throws CodedException2 {
      String feedUrl = url + query;
      try {
         FeedOptions options = (FeedOptions)qctx.registry.get(FeedUtils.stripQuery(feedUrl));
         URL rssFeedUrl = new URL(feedUrl);
         connection = rssFeedUrl.openConnection();
         parser = new FeedHandler(qctx);
         Attribute item = qctx.currentItem();
         if (options != null && options.method != null &&
             ("POST".equals(options.method) || "PUT".equals(options.method))) {
            ((HttpURLConnection)connection).setRequestMethod(options.method);
            writeRequestBody(item);
            
         }
         
         try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String inputLine = "";
            while ((inputLine = in.readLine()) != null) {
               // readLine strips line terminators, so the parser receives each line's text
               // separately.
               parser.parseString(inputLine);
            }
         }
         
         // Errors are checked only after the whole response has been parsed.
         if (parser.getError() != null) {
            throw new CodedException2(parser.getError(), parser.getErrorMessage());
         }
            
      }
      catch (CodedException2 coded) {
         // Coded errors are rethrown unchanged so they keep their own code instead of being
         // wrapped.
         throw coded;
      }
      catch (CryptoException ce) {
         throw new CodedException2("rsb:remote_feed_call", "Failed to get the feed '" + feedUrl + 
                                   "' because of the following error. " + ce.getMessage());
      }           
      catch(Exception e) {
         throw new CodedException2("rsb:remote_feed_call", "Failed to get the feed '" + feedUrl + 
                                   "' because of the following error. " + e.getMessage());
      }
   }
}
