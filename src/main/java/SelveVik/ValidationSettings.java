package SelveVik;

/**
 * The settings line of one recorded HTTP exchange, as OfflineTestValidator parses it. Line ranges
 * are 1-based lines of the recording file; -1 means the range was not given.
 */
class ValidationSettings {
   String[] lines;

   int requestHeadersFrom = -1;
   int requestHeadersTo = -1;
   int requestLinesFrom = -1;
   int requestLinesTo = -1;
   int responseHeadersFrom = -1;
   int responseHeadersTo = -1;
   int responseLinesFrom = -1;
   int responseLinesTo = -1;

   /** URL, XML, JSON, NDJSON or TEXT: how the posted data is compared. */
   String requestType;
   boolean caseSensitive = true;
   boolean ignoreOrder;
   boolean validateRequestHeaders;
   boolean encodeRequest;
   boolean encodeResponse;
   String statusCode;
   String statusMessage;
   String validateUrl;
   boolean fireDisconnect;
   boolean fireTimeout;
   boolean normalizeNewlines;
   boolean resetConnection;
   boolean interrupted;
   boolean incompleteResponse;
   String[] skipHeaders = new String[0];
   String[] skipUrlParameters = new String[0];
   String[] skipRequestElements = new String[0];
   /** File streamed as the response when no response lines are given. */
   String streamFile;

   private String httpMethod;

   String getHttpMethod() {
      return this.httpMethod;
   }

   void setHttpMethod(String httpMethod) {
      this.httpMethod = httpMethod;
   }

   boolean hasRequestHeaders() {
      return this.requestHeadersFrom != -1 && this.requestHeadersTo != -1;
   }

   boolean hasRequestLines() {
      return this.requestLinesFrom != -1 && this.requestLinesTo != -1;
   }

   boolean hasResponseHeaders() {
      return this.responseHeadersFrom != -1 && this.responseHeadersTo != -1;
   }

   boolean hasResponseLines() {
      return this.responseLinesFrom != -1 && this.responseLinesTo != -1;
   }
}
