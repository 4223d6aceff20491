package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class OfflineTestValidator {

   public static boolean debug = false;

   private final HttpRequestConfig component;
   private final String componentName;
   private boolean interrupted;
   private int workingLine;
   private String errorMessage = "Disconnect error";
   private static final TextLines testState = new TextLines();

   public OfflineTestValidator(HttpRequestConfig component) {

      // Component requesting validation.
      this.component = component;

      // Name of the file to access.
      componentName = component.getProxyProtocol();

   }

   public void reset() {

      // Reset the shared state when it was loaded from another file.
      if (!componentName.equals(testState.source)) {
         testState.reset();
      }
   }

   public static void clearState() {

      // Clear the offline state settings on error.
      testState.rewind();
   }

   public void interrupt() {

      interrupted = true;
   }

   public void validate(TimeoutListener sink, String method, Object postdata) throws CodedException2 {

      if (debug) {
         System.out.println(method.toUpperCase() + " " + component.getTargetUrl());
         String traceData = null;
         if (postdata instanceof byte[]) {
            traceData = StringUtil.encodeBase64String((byte[]) postdata);
            System.out.println("  " + traceData);
         } else if (postdata instanceof String) {
            traceData = ((String) postdata).replace("\n", "\n  ");
            System.out.println("  " + traceData);
         }
         System.out.println();
      }

      FileInputStream responseFile = null;
      // Clear any interrupt flag left over from an earlier call, so that only an interrupt() made
      // during this validation satisfies the "interrupted" setting.
      interrupted = false;
      String recordCharset = component.getCharset();
      // The shared test state is reloaded on every call, so each validation reads the file line at
      // the current stored position.
      testState.load(componentName, component);
      ValidationSettings settings = new ValidationSettings();
      settings.lines = testState.lines;

      try {
         String[] lines = null;

         // When the state has no line terminator, no settings line is read and every setting keeps
         // its default. In that case the checks below are skipped and an empty response is
         // streamed.
         if (testState.lineTerminator.length() > 0) {
            lines = splitWorkingLine();
            parseSettings(settings, lines);
         }

         String requestText = "";
         String responseText = "";

         // Validate the request url.
         if (!StringUtil.isEmpty(settings.validateUrl)) {
            validateUrl(settings);
         }

         // Validate the HTTP request method.
         String httpMethod = settings.getHttpMethod();
         // A method is checked only when the recording names one. The comparison ignores case, so
         // "get" matches "GET".
         if (!StringUtil.isEmpty(httpMethod) && !httpMethod.equalsIgnoreCase(method)) {
            Assertor.getInstance().failComparison("The submitted method does not match the expected method." +
                    "\r\n" + "Lines: " + settings.requestLinesFrom + "-" + settings.responseLinesFrom, httpMethod, method);
         }

         // Validate the request headers.
         if (settings.hasRequestHeaders()) {
            validateRequestHeaders(settings, sink);
         }

         // Fetch the raw request text.
         if (settings.hasRequestLines()) {
            requestText = getRequestLines(settings);
         }

         // Notify the listener before the response is sent.
         if (!StringUtil.isEmpty(settings.statusCode)) {
            // Notify the listener with count 0 before any disconnect, timeout or reset is
            // simulated. This happens only when the recording supplies a status code.
            sink.onCount(0);
         }

         // A disconnect or timeout is raised before the status line, so the client sees no status,
         // headers or body. The listener gets the warning first, then the exception.
         if (settings.fireDisconnect || settings.fireTimeout) {

            // Communicate the connection error to the client component.
            sink.onWarning(1, errorMessage);
            throw new NetworkException(errorMessage);

         } else if (settings.resetConnection) {

            // Simulate a connection reset during the SSL handshake.
            throw new NetworkException("Cannot conclude ssl handshake. Cause: Connection reset.");
         }

         // Send the status line.
         if (!StringUtil.isEmpty(settings.statusCode)) {
            // A status code that does not parse falls back to 200. A missing status message is
            // sent as an empty string.
            sink.onNamed("1.1", StringUtil.parseInt(settings.statusCode, 200), StringUtil.orDefault(settings.statusMessage, ""));
         }

         // Send the response headers.
         if (settings.hasResponseHeaders()) {
            sendResponseHeaders(settings, sink);
         }

         // Begin to transfer the response stream.
         if (!StringUtil.isEmpty(settings.statusCode)) {
            sink.onCount(1);
         }

         // Fetch the raw response text.
         if (settings.hasResponseLines()) {
            responseText = getResponseLines(settings);
         }

         // Process the file to stream when response lines are not specified.
         else if (!StringUtil.isEmpty(settings.streamFile)) {
            try {
               responseFile = new FileInputStream(settings.streamFile);
            } catch (Exception e1) {
               Assertor.getInstance().fail(SqlExceptions.getExceptionMessage(new ErrorDetails.Builder().setMessage("Could not access " + settings.streamFile + ": " + StringUtil.getMessage(e1)).build(), e1));
            }
         }
         // Any failure while validating or transferring, including a parse failure, is reported
         // through the Assertor instead of being propagated unchanged.
         try {
            if (!StringUtil.isEmpty(requestText)) {

               // Parse and validate request postdata.
               validatePostData(requestText, postdata, settings);

               // Silently provide callback for postdata transfer.
               transferBytes(sink, settings.encodeRequest ? StringUtil.decodeBase64Bytes(requestText) : StringUtil.getBytes(requestText, recordCharset), null, 0, component.getBufferSize());
            }

            // Stream the file.
            if (responseFile == null) {
               transferBytes(sink, settings.encodeResponse ? StringUtil.decodeBase64Bytes(responseText) : StringUtil.getBytes(responseText, recordCharset), component.getOutputStream(), 1, component.getBufferSize());
            } else {
               transferStream(sink, responseFile, component.getOutputStream(), 1, component.getBufferSize());
            }
         } catch (Exception exc) {
            Assertor.getInstance().fail(exc);
         }
         // Fail when the recording marks the response as incomplete.
         if (settings.incompleteResponse) {

            throw new IncompleteResponseException("Http response data is incomplete.");
         }

         // Base the fail or pass state upon validation of 
         // the interrupt() method being called.
         if (settings.interrupted) {
            // When "interrupted" is recorded, a call to interrupt() is turned into a
            // NetworkException. No call at all fails the test.
            if (interrupted) {
               throw new NetworkException("Interrupted.");
            }
            Assertor.getInstance().fail("Expected the connection to be interrupted, but interrupt() was not called");
         }
      } catch (IncompleteResponseException ex) {
         throw ex;
      } catch (CodedException2 ex) {

         // Reset the shared state on error.
         clearState();
         if (debug) {
            System.out.println("Request failed validation: " + StringUtil.getMessage(ex));
         }

         throw ex;

      }
   }

   private String[] splitWorkingLine() throws CodedException2 {

      // Remember this line so parseSettings can make its relative ranges absolute and nextdata can
      // be offset from it.
      workingLine = testState.position;
      String[] lines = testState.lines;

      // The stored position must point at an existing line. A position at or past the end fails
      // before the line is indexed.
      if (workingLine >= lines.length) {
         Assertor.getInstance().fail("The working line: " + workingLine + " is greater than file lines.");
      }

      String[] httpLines = null;
      httpLines = StringUtil.split(lines[workingLine], "|");

      // Unescape the pipes and normalize each setting.
      for (int j = 0; j < httpLines.length; j++) {
         // The escaped pipes are restored only after splitting on "|", so a value written with %7C
         // stays inside one setting instead of starting a new one.
         httpLines[j] = StringUtil.replace(httpLines[j], "%7C", "|");
         // Collapse " =" into "=" so that "Key =value" still matches the "key=" prefixes in
         // parseSettings. A space after the "=" is left for the trim in parseSettings to remove.
         httpLines[j] = StringUtil.replace(httpLines[j], " =", "=");
      }

      // The next data element in a sequential series of recorded data 
      // with associated requests and responses reside after this line.
      testState.position = 0;
      // Only the first nextdata setting counts. The position was set to 0 just before this loop,
      // so a line without nextdata always sends the next call back to the first file line.
      for (String text : httpLines) {
         if (StringUtil.startsWith(text, "nextdata=", true)) {

            // Get the absolute position for the next data element.
            testState.position = workingLine + StringUtil.toInt(text.substring(9));
            break;
         }
      }

      // Return the start, end, data source information.
      return httpLines;
   }

   private void parseSettings(ValidationSettings settings, String[] httpLines) throws CodedException2 {

      // prune off any whitespaces
      String lineSettings, shortSettings;
      for (String lineSetting : httpLines) {
         lineSettings = lineSetting.trim();
         // Keys are matched on this lowercased copy. Values taken from lineSettings keep their
         // case, but skipheaders, skipurlparameters and skiprequestelements read from this
         // lowercased copy, so their values end up lowercase.
         shortSettings = lineSettings.toLowerCase();
         if (shortSettings.startsWith("requestheaders=")) {
            // Get the start, end information.
            lineSettings = lineSettings.substring(15);
            // A range is read only when a start number comes before the comma. A missing comma, or
            // a leading comma, leaves the From and To defaults untouched.
            if (lineSettings.indexOf(",") > 0) {
               settings.requestHeadersFrom = StringUtil.toInt(lineSettings.substring(0, lineSettings.indexOf(",")).trim());
               // Ranges are written relative to the settings line and become 1-based absolute file
               // lines here. For example, requestheaders=2,4 on working line 10 becomes 13,15, and
               // the readers then index 12..14 in the zero-based lines array. The value -1 is kept
               // as an unset marker, and a value that would not become positive is left unchanged.
               if (settings.requestHeadersFrom != -1 && settings.requestHeadersFrom + workingLine + 1 > 0) {

                  // Update the line position when the start, end information is numeric.
                  settings.requestHeadersFrom += workingLine + 1;
               }

               settings.requestHeadersTo = StringUtil.toInt(lineSettings.substring(lineSettings.indexOf(",") + 1).trim());
               if (settings.requestHeadersTo != -1 && settings.requestHeadersTo + workingLine + 1 > 0) {
                  settings.requestHeadersTo += workingLine + 1;
               }
            }
         } else if (shortSettings.startsWith("requestlines=")) {

            // Get the start, end information.
            lineSettings = lineSettings.substring(13);
            if (lineSettings.indexOf(",") > 0) {
               settings.requestLinesFrom = StringUtil.toInt(lineSettings.substring(0, lineSettings.indexOf(",")).trim());
               if (settings.requestLinesFrom != -1 && settings.requestLinesFrom + workingLine + 1 > 0) {

                  // Update the line position when the start, end information is numeric.
                  settings.requestLinesFrom += workingLine + 1;
               }

               settings.requestLinesTo = StringUtil.toInt(lineSettings.substring(lineSettings.indexOf(",") + 1).trim());
               if (settings.requestLinesTo != -1 && settings.requestLinesTo + workingLine + 1 > 0) {

                  // Update the line position when the start, end information is numeric.
                  settings.requestLinesTo += workingLine + 1;
               }
            }
         } else if (shortSettings.startsWith("responselines=")) {
            // Get the start, end information.
            lineSettings = lineSettings.substring(14);
            if (lineSettings.indexOf(",") > 0) {
               settings.responseLinesFrom = StringUtil.toInt(lineSettings.substring(0, lineSettings.indexOf(",")).trim());
               if (settings.responseLinesFrom != -1 && settings.responseLinesFrom + workingLine + 1 > 0) {

                  // Update the line position when the start, end information is numeric.
                  settings.responseLinesFrom += workingLine + 1;
               }

               settings.responseLinesTo = StringUtil.toInt(lineSettings.substring(lineSettings.indexOf(",") + 1).trim());
               if (settings.responseLinesTo != -1 && settings.responseLinesTo + workingLine + 1 > 0) {

                  // Update the line position when the start, end information is numeric.
                  settings.responseLinesTo += workingLine + 1;
               }
            }
         } else if (shortSettings.startsWith("responseheaders=")) {

            // Get the start, end information.
            lineSettings = lineSettings.substring(16);
            if (lineSettings.indexOf(",") > 0) {
               settings.responseHeadersFrom = StringUtil.toInt(lineSettings.substring(0, lineSettings.indexOf(",")).trim());
               if (settings.responseHeadersFrom != -1 && settings.responseHeadersFrom + workingLine + 1 > 0) {

                  // Update the line position when the start, end information is numeric.
                  settings.responseHeadersFrom += workingLine + 1;
               }

               settings.responseHeadersTo = StringUtil.toInt(lineSettings.substring(lineSettings.indexOf(",") + 1).trim());
               if (settings.responseHeadersTo != -1 && settings.responseHeadersTo + workingLine + 1 > 0) {

                  // Update the line position when the start, end information is numeric.
                  settings.responseHeadersTo += workingLine + 1;
               }
            }
         } else if (shortSettings.startsWith("validaterequest=")) {

            // Request type used for postdata validation (URL, XML, JSON, NDJSON, TEXT).
            settings.requestType = lineSettings.substring(16).trim();
         } else if (shortSettings.equals("caseinsensitive")) {

            // Disables the case-sensitivity setting for validation.
            settings.caseSensitive = false;

         } else if (shortSettings.equals("ignoreorder")) {

            // Ignores the order of elements during validation.
            settings.ignoreOrder = true;

         } else if (shortSettings.equals("validaterequestheaders")) {

            // Enables the validation of http header pairs.
            settings.validateRequestHeaders = true;

         } else if (shortSettings.equals("encoderequest")) {

            // Obtain the raw request line for base64 decoding.
            settings.encodeRequest = true;

         } else if (shortSettings.equals("encoderesponse")) {

            // Obtain the raw response line for base64 decoding.
            settings.encodeResponse = true;

         } else if (shortSettings.startsWith("statuscode=")) {

            // Provide a specific status code when returning responses.
            // If no valid value is provided, 200 is used.
            settings.statusCode = lineSettings.substring(11).trim();

         } else if (shortSettings.startsWith("statusmessage=")) {

            // Provide a specific status message when returning responses.
            settings.statusMessage = lineSettings.substring(14).trim();

         } else if (shortSettings.startsWith("validateurl=")) {

            settings.validateUrl = lineSettings.substring(12).trim();

         } else if (shortSettings.startsWith("validatehttpmethod=")) {

            settings.setHttpMethod(lineSettings.substring(19).trim());

         } else if (shortSettings.equals("firedisconnect")) {

            // Provide a disconnect notice.
            settings.fireDisconnect = true;

         } else if (shortSettings.equals("firetimeout")) {

            // Provide a timeout notice.
            errorMessage = "Timeout";
            settings.fireTimeout = true;

         } else if (shortSettings.equals("normalizenewlines")) {

            // Normalizes newlines before post-data validation.
            settings.normalizeNewlines = true;

         } else if (shortSettings.equals("resetconnection")) {

            // Simulates a connection reset.
            settings.resetConnection = true;

         } else if (shortSettings.equals("interrupted")) {

            // Verifies invoke of interrupt method.
            settings.interrupted = true;

         } else if (shortSettings.equals("incompleteresponse")) {

            // Simulates an incomplete response.
            settings.incompleteResponse = true;

         } else if (shortSettings.startsWith("skipheaders=")) {

            // The header names are split on commas, while the URL parameters and request elements
            // below are split on "+".
            settings.skipHeaders = StringUtil.split(shortSettings.substring(12), ",");

         } else if (shortSettings.startsWith("skipurlparameters=")) {

            settings.skipUrlParameters = StringUtil.split(shortSettings.substring(18), "+");

         } else if (shortSettings.startsWith("skiprequestelements=")) {

            settings.skipRequestElements = StringUtil.split(shortSettings.substring(20), "+");

         } else if (shortSettings.startsWith("streamresponse=")) {

            // Extract the file to provide a streaming response.
            settings.streamFile = StringUtil.resolvePath(StringUtil.getParentDirectory(componentName), lineSettings.substring(15));
         }
      }
   }

   private void validateUrl(ValidationSettings settings) throws CodedException2 {
      // The recorded URL is the expected value and the component's target URL is the actual one.
      OfflineTestValidator.validateParameters(settings, settings.validateUrl, component.getTargetUrl());
   }

   public static void validateParameters(Object o,
           String expected,
           String actual) throws CodedException2 {
      // The argument may be null. Then the message has no line information and no URL parameters
      // are ignored.
      ValidationSettings settings = (ValidationSettings) o;
      String lineInfo = "";
      if (settings != null) {
         lineInfo = ".\r\n" + "Lines: "
                 + settings.requestLinesFrom + "-"
                 + settings.responseLinesFrom;
      }
      StringBuilder errorMsg = new StringBuilder();
      UrlMatcher comparer = new UrlMatcher();
      if (settings != null) {
         comparer.setIgnoredParams(settings.skipUrlParameters);
      }
      if (!comparer.compareUrls(expected, actual, errorMsg)) {
         Assertor.getInstance().fail(errorMsg + lineInfo);
      }
   }

   private static boolean matchesAny(String[] array, String find) {
      // This is a prefix match, so a skip entry "item" also skips "itemList".
      for (String str : array) {
         if (StringUtil.startsWith(find, str, true)) {
            return true;
         }
      }
      return false;
   }

   private void validateRequestHeaders(ValidationSettings settings, TimeoutListener sink) throws CodedException2 {

      // Validate the supplied http request headers.
      // If you have pipe delimiters in the value they are escaped so use (\%7C) instead
      String name, value;
      int count = 0;

      // The range is 1-based and inclusive and must end within the file.
      if (settings.requestHeadersTo > (settings.requestHeadersTo - 1) && (settings.requestHeadersTo - 1) > -1 && settings.requestHeadersTo <= settings.lines.length) {
         Hashtable expected = component.buildHeaders();

         // Calculate the total request headers.
         int total = (settings.requestHeadersTo - settings.requestHeadersFrom);

         for (int i = settings.requestHeadersFrom - 1; i < settings.requestHeadersTo; i++) {
            // A total of 0 returns without checking anything. This happens when From equals To, or
            // when skipped headers use up the total partway through the loop.
            if (total == 0) {
               return;
            }

            String header = settings.lines[i];
            // Skip lines starting with a colon.
            if (header.startsWith(":")) {
               continue;
            }
            // A line without a colon must be the HTTP request line.
            if (header.indexOf(':') < 0) {
               if (!header.contains("HTTP")) {
                  Assertor.getInstance().fail("The request header (" + header + ") is not valid.");
               }
               continue;
            }
            name = header.substring(0, header.indexOf(":"));
            value = header.substring(header.indexOf(":") + 1).trim();

            // Report the recorded request header to the listener.
            sink.onPair("HttpOfflineTestRequestHeaders:" + name.toLowerCase(), value);

            if (StringUtil.containsLike(settings.skipHeaders, name.toLowerCase())) {
               total--;
            } else if (StringUtil.equalsIgnoreCase(name, "Host")) {
               count++;
            } else if (StringUtil.equalsIgnoreCase(name, "User-Agent")) {
               count++;
            } else if (StringUtil.equalsIgnoreCase(name, "Content-Length")) {
               count++;
            } else if (StringUtil.equalsIgnoreCase(name, "Accept-Encoding") && StringUtil.equalsIgnoreCase(value, "gzip, deflate")) {
               count++;
            } else if (StringUtil.equalsIgnoreCase(name, "Cookie")) {
               boolean flag = false;
               Enumeration cookies = Collections.enumeration(component.getRequestHeaders().keySet());
               while (cookies.hasMoreElements()) {
                  if (StringUtil.equalsIgnoreCase((String) cookies.nextElement(), name)) {
                     flag = true;
                     break;
                  }
               }

               // No cookies then it picks it up in the fieldvalues as nothing is in the request headers.
               if (!flag && component.getFieldValues().size() == 0) {
                  Assertor.getInstance().fail("Cookie header is present in the test file but no cookies were found in the request.");
               }
               count++;
            } else if (expected.containsKey(name)) {
               String original = (String) expected.get(name);
               // The OAuth values are compared only after the changing parts are masked in both
               // headers.
               if (name.equals("Authorization") && value.contains("OAuth")) {
                  value = normalizeOAuthHeader(value);
                  original = normalizeOAuthHeader(original);
               } else if (StringUtil.equalsIgnoreCase((String) expected.get("Authorization"), value)) {
                  count++;

                  // Skip further value comparisons for this http header.
                  continue;
               }
               if (!original.equals(value)) {
                  Assertor.getInstance().failComparison("The request header (" + name + ") value does not match.", value, original);
               } else {
                  count++;
               }
            }
         }
         if (count < total) {
            Assertor.getInstance().fail("There is a problem with the test. Please make sure all the RequestHeaders are set properly.");
         }
      } else {
         Assertor.getInstance().fail("There is a problem with the test. Please make sure the RequestHeaders are set properly.");
      }
   }

   private String getRequestLines(ValidationSettings settings) throws CodedException2 {

      // Fetch the request post data body line range.
      StringBuilder requestBody = new StringBuilder();

      // Same 1-based inclusive range rule as the headers. A range of requestlines=1,1 reads only
      // the first file line.
      if (settings.requestLinesTo > (settings.requestLinesFrom - 1) && (settings.requestLinesFrom - 1) > -1 && settings.requestLinesTo <= settings.lines.length) {
         for (int i = settings.requestLinesFrom - 1; i < settings.requestLinesTo; i++) {
            requestBody.append(settings.lines[i]);

            // Do not reconcatenate lines when using chunked transfer-encoding.
            if (!component.isChunkedEncoding()) {
               // Each non-chunked line ends with CRLF. For example, two lines "a" and "b" give
               // "a\r\nb\r\n". Chunked bodies are joined with nothing between them.
               requestBody.append("\r\n");
            }
         }
      } else {
         Assertor.getInstance().fail("There is a problem with the test. Please make sure the RequestLines are set properly.");
      }
      return requestBody.toString();
   }

   private void sendResponseHeaders(ValidationSettings settings, TimeoutListener sink) throws CodedException2 {

      int colon = 0;
      String name, value, delim = ": ";

      // Same 1-based inclusive range rule. An invalid range fails instead of sending no headers.
      if (settings.responseHeadersTo > (settings.responseHeadersFrom - 1) && (settings.responseHeadersFrom - 1) > -1 && settings.responseHeadersTo <= settings.lines.length) {
         for (int i = settings.responseHeadersFrom - 1; i < settings.responseHeadersTo; i++) {
            String header = settings.lines[i];

            // A line starting with a colon switches the delimiter to a bare colon.
            if (header.startsWith(":")) {
               delim = ":";
               continue;
            }
            try {
               // A line without the delimiter gives -1 here. The substring call then throws, and
               // the catch below turns that into a test failure.
               colon = header.indexOf(delim);
               name = header.substring(0, colon);
               value = header.substring(colon + delim.length());
               sink.onPair("HttpOfflineTestResponseHeaders:" + name.toLowerCase(), value);
               if (StringUtil.equalsIgnoreCase(name, "Set-Cookie")) {

                  // Tell the base component to save the cookies.
                  colon = value.indexOf("=");
                  sink.onRecord(value.substring(0, colon), value.substring(colon + 1), null, null, null, false);
               }
            } catch (Exception exc) {
               Assertor.getInstance().fail(SqlExceptions.getExceptionMessage(new ErrorDetails.Builder().setMessage("There is a problem with the test. Please make sure the ResponseHeaders are specified properly. "
                       + StringUtil.getMessage(exc)).build(), exc));
            }
         }
      } else {
         Assertor.getInstance().fail("There is a problem with the test. Please make sure the ResponseHeaders are set properly.");
      }
   }

   private String getResponseLines(ValidationSettings settings) throws CodedException2 {

      // Fetch the response body line range.
      StringBuilder response = new StringBuilder();

      // Same 1-based inclusive range rule and CRLF joining as the request lines.
      if (settings.responseLinesTo > (settings.responseLinesFrom - 1) && (settings.responseLinesFrom - 1) > -1 && settings.responseLinesTo <= settings.lines.length) {
         for (int i = settings.responseLinesFrom - 1; i < settings.responseLinesTo; i++) {
            response.append(settings.lines[i]);

            // Do not reconcatenate lines when using chunked transfer-encoding.
            if (!component.isChunkedEncoding()) {
               response.append("\r\n");
            }
         }
      } else {
         Assertor.getInstance().fail("There is a problem with the test. Please make sure the ResponseLines are set properly.");
      }
      return response.toString();
   }

   private void validatePostData(String strPostData, Object objPostData, ValidationSettings settings) throws CodedException2 {

      // Base the failure of the unit test upon missing post data.
      if (objPostData == null) {
         // Missing post data fails the test. The code below still treats a null as bytes.
         Assertor.getInstance().fail("Component failed to submit postdata when postdata was expected.");
      }

      byte[] binPostData = null;

      // Use the postdata as a byte array when one was submitted.
      if (objPostData instanceof byte[]) {
         binPostData = (byte[]) objPostData;
      }

      // Get the submitted postdata as a string.
      String strSubmittedPostData = null;
      if (objPostData instanceof String) {
         strSubmittedPostData = (String) objPostData;
      } else {
         // Bytes are read as UTF-8 for the structured types. The plain text branch decodes with
         // the component charset instead.
         strSubmittedPostData = StringUtil.bytesToUtf8String(binPostData);
      }

      String lineNumber;

      // Parse the content.
      String type = settings.requestType.toLowerCase();
      if (type.equals("url")) {

         // Validates the request postdata as an http url.
         validateParameters(settings, "URL?" + (settings.encodeRequest ? StringUtil.decodeBase64String(strPostData).trim() : strPostData.trim()),
                 "URL?" + strSubmittedPostData.trim());
      } else if (type.equals("xml")) {

         // Build the line information for error messages.
         lineNumber = " Lines: "
                 + settings.requestLinesFrom + "-"
                 + settings.requestLinesTo + ".";

         // Validate the xml request.
         validateXml(strSubmittedPostData, strPostData, settings.caseSensitive, settings.ignoreOrder, settings.skipRequestElements, lineNumber);
      } else if (type.equals("json")) {
         // Build the line information for error messages.
         lineNumber = " Lines: "
                 + settings.requestLinesFrom + "-"
                 + settings.requestLinesTo + ".";

         // Validate the json request.
         validateJson(strSubmittedPostData, strPostData, settings.caseSensitive, settings.ignoreOrder, settings.skipRequestElements, lineNumber);
      } // Enforce 1 to 1 compare of JSON data not separated by commas.
      else if (type.equals("ndjson") || type.equals("ldjson") || type.equals("jsonlines") || type.equals("jsonl")) {
         String[] submitted = StringUtil.split(strSubmittedPostData, true, "\n");
         String[] expected = StringUtil.split(strPostData, true, "\n");

         // Ensure the number of submitted lines is the same as expected.
         if (submitted.length != expected.length) {
            Assertor.getInstance().failComparison("Unable to validate " + settings.requestType
                    + " request. The number of submitted lines does not match the number of lines in the file.",
                    StringUtil.formatIntInvariant(submitted.length), StringUtil.formatIntInvariant(expected.length));
         }

         // Compare each line.
         for (int i = 0; i < submitted.length; i++) {

            // Build the JSON meta-data message.
            lineNumber = " Lines: " + settings.requestLinesFrom + "-"
                    + settings.requestLinesTo + "; JSON line index: " + i + ".";

            // Validate each Json object.
            validateJson(submitted[i], expected[i], settings.caseSensitive, settings.ignoreOrder, settings.skipRequestElements, lineNumber);
         }
      } // Support plain or base64 encoded text.
      else if (type.equals("text")) {
         String expected = null, submitted = null;
         String rawText = null;

         // Compare the base64 form when the request is encoded.
         if (settings.encodeRequest) {

            // With encoding on, the submitted data is compared in base64. Bytes use standard
            // base64, while a string is trimmed and uses the URL-safe form.
            if (binPostData != null) {
               submitted = StringUtil.encodeBase64String(binPostData);
            } else {
               submitted = StringUtil.encodeBase64UrlString(strSubmittedPostData.trim());
            }
         }
         // Decode plain text request data.
         else {
            rawText = StringUtil.decode(binPostData, component.getCharset());
            // If decoding the bytes with the component charset gives nothing, the trimmed string
            // form is used instead.
            if (StringUtil.isEmpty(rawText) && strSubmittedPostData != null) {
               rawText = strSubmittedPostData.trim();
            }
            submitted = rawText;
         }

         // Trim the expected text unless chunked encoding is used.
         expected = strPostData;
         // Chunked bodies keep their whitespace because the lines were joined without CRLF.
         if (!component.isChunkedEncoding()) {
            expected = expected.trim();
         }

         // Normalize the newlines.
         if (settings.normalizeNewlines) {
            // Only CRLF pairs are turned into LF. A lone CR is left as it is.
            expected = expected.replace("\r\n", "\n");
            submitted = submitted.replace("\r\n", "\n");
            submitted = submitted.trim();
         }
         boolean matchFlag = (settings.caseSensitive && expected.equals(submitted))
                 || (!settings.caseSensitive && StringUtil.equalsIgnoreCase(expected, submitted));

         // Fail when the texts do not match.
         if (!matchFlag) {
            // The message shows the trimmed expected text, even when chunked or normalized text
            // was compared.
            Assertor.getInstance().failComparison("The submitted request text does not match the expected request text. Lines: "
                    + settings.requestLinesFrom + "-"
                    + settings.requestLinesTo + ".", strPostData.trim(), submitted);
         }
      } else {
         Assertor.getInstance().fail("Unable to validate a request of type " + settings.requestType + ". Only XML, JSON, NDJSON, URL and TEXT are currently supported.");
      }
   }

   public void validateXml(String xml,
           String expected,
           boolean caseSensitive,
           boolean ignoresOrder,
           String[] skipRequestElements,
           String trace) throws CodedException2 {
      ListenerDelegate x1 = new ListenerDelegate(), x2 = new ListenerDelegate();
      // Both documents are configured the same way and positioned at the root before the recursive
      // compare.
      x1.expand("ResolveXPathOnSet=false");
      x2.expand("ResolveXPathOnSet=false");
      x1.load(xml);
      x2.load(expected);
      x1.setTitle("/[1]");
      x2.setTitle("/[1]");

      // Try to compare the documents.
      try {
         compareXmlElements(x1, x2, caseSensitive, ignoresOrder, skipRequestElements);
      } catch (MismatchException e) {
         // A MismatchException becomes an expected/actual failure. Other failures keep their
         // message, with the line trace added.
         Assertor.getInstance().failComparison(e.message + trace, e.expected, e.actual);
      } catch (CodedException2 e) {
         Assertor.getInstance().fail(e.getMessage() + trace);
      }
   }

   private void compareXmlElements(ListenerDelegate original, ListenerDelegate expected, boolean caseSensitive, boolean ignoresOrder, String[] skipRequestElements) throws CodedException2, MismatchException {

      int hasExpected;

      // The IgnoreOrder hint is added only when order is enforced, because that is when a
      // reordering could explain the mismatch.
      String orderText = ignoresOrder ? "" : " Try using IgnoreOrder property instead.\r\n";

      // Store the document name.
      String expectedDocumentName = expected.getDocumentName();

      // Store the element prefix.
      String expectedNext = expected.getLabel();
      String actualNext = original.getLabel();

      // Checked in this order: prefix, element name, child count, attribute count, attributes,
      // node value, then the children.
      if ((!caseSensitive && !expectedNext.equalsIgnoreCase(actualNext))
              || (caseSensitive && !expectedNext.equals(actualNext))) {
         throw new MismatchException("The prefix of element '" + expectedDocumentName + "' does not match." + orderText, expectedNext, actualNext);
      }

      // Store the document name.
      String currentNodeName = original.getDocumentName();

      // Compare the element names.
      if ((!caseSensitive && !expectedDocumentName.equalsIgnoreCase(currentNodeName))
              || (caseSensitive && !expectedDocumentName.equals(currentNodeName))) {
         throw new MismatchException("Element name does not match. " + orderText, expectedDocumentName, currentNodeName);
      }

      // Retrieve the number of child elements.
      hasExpected = expected.getKeyCount();
      int next = original.getKeyCount();

      // Compare the documents based upon the number of elements.
      if (hasExpected != next) {
         throw new MismatchException("The child count of the element '" + expectedDocumentName + "' does not match." + orderText, StringUtil.formatIntInvariant(hasExpected), StringUtil.formatIntInvariant(next));
      }

      // Get the number of attributes for the expected node.
      int attributeCount = expected.getItemCount();

      // Get the number of attributes in the current xml element.
      int actualAttributeCount = original.getItemCount();

      // Compare the element tree attribute count of attributes.
      if (attributeCount != actualAttributeCount) {
         throw new MismatchException("The attribute count of the element '"
                 + expectedDocumentName + "' does not match." + orderText, StringUtil.formatIntInvariant(attributeCount), StringUtil.formatIntInvariant(actualAttributeCount));
      }

      // Compares the element attribute values between
      // the expected and the input (x1) test documents.
      for (int i = 0; i < attributeCount; i++) {
         String attributeTitle = expected.getItemName(i);
         String attributeName = null;
         String attributeType = null;
         String attributeValue = null;

         String o2AttributeTitle = expected.getItemType(i);
         String expectedValue = expected.getItemValue(i);
         String o1AttributeTitle = null;

         // Iterate for the next node.
         for (int j = 0; j < actualAttributeCount; j++) {

            // Assign the next attribute name.
            o1AttributeTitle = original.getItemName(j);

            // Match the attribute name regardless of case.
            if (StringUtil.equalsIgnoreCase(attributeTitle, o1AttributeTitle)) {

               // Remember the matching attribute name.
               attributeName = o1AttributeTitle;

               // Get the attribute prefix.
               o1AttributeTitle = original.getItemType(j);

               // Check the attribute prefix for a match.
               if (StringUtil.equalsIgnoreCase(o2AttributeTitle, o1AttributeTitle)) {

                  attributeType = o1AttributeTitle;

                  // Assign the value.
                  attributeValue = original.getItemValue(j);
                  break;
               }

               // Remember the prefix of the last matching name.
               attributeType = o1AttributeTitle;
            }
         }

         // Fail when no attribute with that name exists.
         if (attributeName == null) {
            throw new NetworkException(StringUtil.formatMessage("Element attribute not found. Expected element '{0}' to have attribute '{1}' but no matching attribute was found.", new String[]{expectedDocumentName, attributeTitle}));
         }

         // Validate that attributes match when different case.
         if (caseSensitive && !attributeTitle.equals(attributeName)) {
            throw new MismatchException("The attribute of the element '" + expectedDocumentName + "' does not match.", attributeTitle, attributeName);
         }

         if ((caseSensitive && !o2AttributeTitle.equals(attributeType))
                 || (!caseSensitive && !StringUtil.equalsIgnoreCase(o2AttributeTitle, attributeType))) {
            throw new MismatchException("The prefix '" + attributeTitle + "' of "
                    + "the attribute in the element '" + expectedDocumentName + "' does not match.", o2AttributeTitle, attributeType);
         }

         // Match the attribute value.
         if (!expectedValue.equals(attributeValue)) {
            throw new MismatchException("The value of the attribute '" + attributeTitle + "' in the element '" + expectedDocumentName + "' does not match.", expectedValue, attributeValue);
         }
      }

      // Get the expected element node value.
      String expectedNodeValue = expected.getLocale();

      // Get the current xml element node value.
      String actualNodeValue = original.getLocale();

      // Do not validate the node value when a specific element 
      // tag is included in the skip request elements 
      // or when the expected node value is "*" wildcard. 
      if (!matchesAny(skipRequestElements, expectedDocumentName)
              && !expectedNodeValue.equals("*")
              && !expectedNodeValue.equals(actualNodeValue)) {

         // Fail when the node values do not match.
         throw new MismatchException("The value of the element '" + expectedDocumentName + "' does not match." + orderText, expectedNodeValue, actualNodeValue);
      }

      // Assign a new set to store referenced pairs of duplicate array elements..
      HashSet<String> arrayRef = new HashSet<>();

      String childName, arrayName;

      // Iterate the child nodes for detection of arrays.
      for (int i = 0; i < hasExpected; i++) {

         // Store the parent node path of the next child to be iterated.
         String expectedBase = expected.getBaseUri();
         String currentBase = original.getBaseUri();

         // Iterate for elements regardless of the order.
         if (ignoresOrder) {

            // Get the next key value pair name from the doc element.
            childName = expected.getKeyName(i);

            // Get the namespace prefix of the child.
            arrayName = expected.getKeyValue(i);
            if (!arrayName.equals("")) {

               // Prune off the name space prefix for compatibility compare.
               childName = childName.replace(arrayName + ":", "");
            }

            // Compose the element path for the next child node
            // prior to inspecting the number of child values.
            String expectedPath = expectedBase + "/" + childName;
            String currentPath = currentBase + "/" + childName;

            if (!original.isValid(currentPath)) {
               throw new NetworkException(StringUtil.formatMessage("Element XPath not found. Expected element '{0}' to have parent '{1}' but no matching XPath was found.", new String[]{childName, expected.getSourceName()}));
            }

            // An array that has already been compared is not processed again.
            if (arrayRef.contains(childName)) {
               continue;
            }

            // Test whether the element path is a referenced array.
            if (expected.isValid(expectedPath + "[2]")) {

               // Store the reference to the array starting element.
               arrayRef.add(childName);

               // Get the total number of the duplicate array xpath nodes.
               int arrayCount = hasExpected;
               int compareArrayCount = next;

               // Count the children that belong to the array.
               for (int j = 0; j < hasExpected; j++) {
                  boolean matchArrayRef = false;

                  // Validate if the arrays names 
                  String nextArrayName = expected.getKeyName(j);
                  nextArrayName = nextArrayName.replace(arrayName + ":", "");
                  if (StringUtil.equalsIgnoreCase(nextArrayName, childName)) {

                     // Tell the parent loop to expect the next duplicate element.
                     matchArrayRef = true;
                  }

                  // Check whether there is a duplicate array.
                  if (matchArrayRef == false) {

                     // Shorten the next array by one occurrence.
                     arrayCount--;
                  }

                  // Reset the flag for the actual element.
                  matchArrayRef = false;

                  // Validate if the arrays names 
                  nextArrayName = original.getKeyName(j);
                  nextArrayName = nextArrayName.replace(arrayName + ":", "");
                  if (StringUtil.equalsIgnoreCase(nextArrayName, childName)) {

                     // Tell the parent loop to expect the next duplicate element.
                     matchArrayRef = true;
                  }

                  // Check whether there is a duplicate array.
                  if (matchArrayRef == false) {

                     // Shorten the next array by one occurrence.
                     compareArrayCount--;
                  }
               }

               // Validate if there are an equal number of duplicate elements.
               if (arrayCount != compareArrayCount) {
                  throw new MismatchException("The size of the array '" + childName + "' does not match.", StringUtil.formatIntInvariant(arrayCount), StringUtil.formatIntInvariant(compareArrayCount));
               }

               // Assign a new set for detecting duplicate matches.
               HashSet<Integer> matchedGroup = new HashSet<>();
               // Matching is greedy. Each expected member takes the first actual member that
               // matches and has not been used yet, so matchedGroup prevents one actual element
               // from matching twice.
               for (int k = 1; k <= arrayCount; k++) {

                  // Tell the compare master loop the expected unique element name.
                  String uniqueExpectedPath = expectedPath + "[" + k + "]";
                  Exception pendingException = null;

                  // Iterate to find a match by inspecting for an equal array element location.
                  for (int l = 1; l <= arrayCount; l++) {

                     // Skip the duplication test against an equivalent array location element.
                     if (!matchedGroup.contains(l)) {

                        // Tell the compare master loop the current unique element name.
                        String uniqueActualPath = currentPath + "[" + l + "]";

                        // Position both documents on the candidate elements.
                        expected.setTitle(uniqueExpectedPath);
                        original.setTitle(uniqueActualPath);
                        try {
                           // IgnoreOrder is passed on to nested levels so the whole subtree is
                           // matched without regard to order.
                           compareXmlElements(original, expected, caseSensitive, true, skipRequestElements);
                           pendingException = null;
                           matchedGroup.add(l);
                           break;
                        } catch (CodedException2 | MismatchException e) {
                           pendingException = e;
                           continue;
                        }
                     }
                  }

                  // Pass or fail the unit test based upon active exceptions.
                  if (pendingException != null) {
                     expected.setTitle(uniqueExpectedPath);
                     throw new NetworkException(StringUtil.formatMessage("Array elements do not match. Expected array element '{0}' to have element '{1}', but no equal element was found.", new String[]{expected.getSourceName(), expected.getFormat()}));
                  }
               }
            } else {

               // Compare the single child element.
               expected.setTitle(expectedPath);
               original.setTitle(currentPath);
               compareXmlElements(original, expected, caseSensitive, true, skipRequestElements);
            }
         } else {
            // Compose the element path for the next child node
            // prior to inspecting the number of child values.
            expected.setTitle(expectedBase + "/[" + (i + 1) + "]");
            original.setTitle(currentBase + "/[" + (i + 1) + "]");

            compareXmlElements(original, expected, caseSensitive, false, skipRequestElements);
         }
         // Reset our working document back to the parent.
         original.setTitle(currentBase);
         expected.setTitle(expectedBase);
      }
   }

   public void validateJson(String json, String expected, boolean caseSensitive, boolean ignoresOrder, String[] skipRequestElements, String trace) throws CodedException2 {
      JsonParser j1 = new JsonParser(), j2 = new JsonParser();
      j1.writeAndFlush(json);
      j2.writeAndFlush(expected);
      j1.setPath("/");
      j2.setPath("/");

      // Attempt to compare the Json strings.
      try {
         compareJsonElements(j1, j2, caseSensitive, ignoresOrder, skipRequestElements);
      } catch (MismatchException e) {
         Assertor.getInstance().failComparison(e.message + trace, e.expected, e.actual);
      } catch (CodedException2 e) {
         Assertor.getInstance().fail(e.getMessage() + trace);
      }

   }

   private void compareJsonElements(JsonParser original, JsonParser expected, boolean caseSensitive, boolean ignoresOrder, String[] skipRequestElements) throws CodedException2, MismatchException {
      String orderText = ignoresOrder ? "" : " Try using IgnoreOrder property instead.\r\n";

      // Store the document name.
      String expectedDocumentName = expected.getName();
      String currentDocumentName = original.getName();

      if ((!caseSensitive && !expectedDocumentName.equalsIgnoreCase(currentDocumentName)) || (caseSensitive && !expectedDocumentName.equals(currentDocumentName))) {
         throw new MismatchException("Element name does not match." + orderText, expectedDocumentName, currentDocumentName);
      }

      // Retrieve the number of child elements.
      int hasExpected = expected.getChildCount();

      // Retrieve the number of child elements.
      int next = original.getChildCount();

      // Compare the documents based upon the number of elements.
      if (hasExpected != next) {
         throw new MismatchException("The child count of the '" + expectedDocumentName + "' element does not match." + orderText, StringUtil.formatInt(hasExpected), StringUtil.formatInt(next));
      }

      // Get the expected node value.
      String expectedNodeValue = expected.getValue();

      // Get the current node value.
      String actualNodeValue = original.getValue();

      // Do not validate the node value when a specific element 
      // tag is included in the skip request elements.
      if (!matchesAny(skipRequestElements, expectedDocumentName) && !expectedNodeValue.equals(actualNodeValue)) {

         // Fail when the node values do not match.
         throw new MismatchException("The value of the element '" + expectedDocumentName + "' does not match." + orderText, expectedNodeValue, actualNodeValue);
      }

      // Get the xpath of the child elements of the expected node.
      String expectedBasePath = expected.getPath(), currentBasePath = original.getPath();

      // Check if the current node is an array.
      if (expected.getKind() == 1) {

         // Handle JSON array element order.
         // Paths are 1-based.
         HashSet arrayRef = new HashSet<>();
         for (int i = 1; i <= hasExpected; i++) {

            if (ignoresOrder) {

               // Iterate the child elements to compare each element.
               Exception pendingException = null;
               for (int k = 1; k <= hasExpected; k++) {

                  // Validate element if it is not duplicate.
                  if (!arrayRef.contains(k)) {

                     // Position both documents on the candidate elements.
                     expected.setPath(expectedBasePath + "/[" + i + "]");
                     original.setPath(currentBasePath + "/[" + k + "]");

                     // Try to compare the json object.
                     try {
                        compareJsonElements(original, expected, caseSensitive, true, skipRequestElements);
                        pendingException = null;
                     } catch (CodedException2 | MismatchException e) {
                        pendingException = e;
                        continue;
                     }

                     // When the comparison is successful the test continues.
                     // If the element does not match the error message is thrown when all tests are exhausted.
                     arrayRef.add(k);
                     break;
                  }
               }

               // Pass or fail the unit test based upon active exceptions.
               if (pendingException != null) {
                  expected.setPath(expectedBasePath + "/[" + i + "]");
                  throw new NetworkException(StringUtil.formatMessage("Array elements do not match. Expected array element '{0}' to have element '{1}', but no equal element was found.", new String[]{expected.getParentPath(), expected.getCurrentPath()}));
               }
            } else {
               expected.setPath(expectedBasePath + "/[" + i + "]");
               original.setPath(expectedBasePath + "/[" + i + "]");

               compareJsonElements(original, expected, caseSensitive, false, skipRequestElements);
            }
            // Reset the root path for the next iteration.
            original.setPath(currentBasePath);
            expected.setPath(expectedBasePath);
         }
      } 
      // Validate the child node values
      else if (expected.getKind() == 0) {
         for (int i = 0; i < hasExpected; i++) {
            String expectedKey = expected.getChildName(i);
            expected.setPath(expectedBasePath + "/[" + (i + 1) + "]");
            String currentKey = original.getChildName(i);
            String currentNodePath = currentBasePath + "/[" + (i + 1) + "]";
            // Object keys are paired by position first. With IgnoreOrder and a different key at
            // that position, the key is searched for by exact name.
            if (ignoresOrder && !currentKey.equals(expectedKey)) {
               currentNodePath = null;
               for (int j = 0; j < next; j++) {
                  if (original.getChildName(j).equals(expectedKey)) {
                     currentNodePath = currentBasePath + "/[" + (j + 1) + "]";
                     break;
                  }
               }
               if (currentNodePath == null) {
                  throw new NetworkException(StringUtil.formatMessage("Element XPath not found. Expected element '{0}' to have parent '{1}' but no matching XPath was found.", new String[]{expectedKey, expected.getParentPath()}));
               }
            }
            original.setPath(currentNodePath);
            // The IgnoreOrder setting passes unchanged into nested objects and arrays.
            compareJsonElements(original, expected, caseSensitive, ignoresOrder, skipRequestElements);
            original.setPath(currentBasePath);
            expected.setPath(expectedBasePath);
         }
      }
   }

   private String normalizeOAuthHeader(String header) {

      // Replace the oauth_nonce and oauth_timestamp so that
      // these compares do not fail if this is a token request.
      header = StringUtil.replaceRegex(header, "oauth_timestamp=\"\\d*?\"", "oauth_timestamp=\"TIMESTAMP\"");
      header = StringUtil.replaceRegex(header, "oauth_nonce=\".*?\"", "oauth_nonce=\"NONCE\"");

      // Also replace the oauth_signature.
      header = StringUtil.replaceRegex(header, "oauth_signature=\".*?\"", "oauth_signature=\"CONSTANT_SIGNATURE\"");

      return header;
   }

   private void transferBytes(TimeoutListener listener, byte[] buffer, OutputStream outBuffer, int rsp, int bufferSize) throws Exception {
      if (buffer == null) {
         this.transferStream(listener, (InputStream) null, outBuffer, rsp, bufferSize);
      } else {
         // A byte array is wrapped in a stream so bytes and files share the same transfer path.
         ByteArrayInputStream memory = new ByteArrayInputStream(buffer);
         this.transferStream(listener, memory, outBuffer, rsp, bufferSize);
      }

   }

   private void transferStream(TimeoutListener listener, InputStream streamBuffer, OutputStream outBuffer, int rsp, int bufferSize) throws Exception {
      try {
         if (streamBuffer != null) {

            if (bufferSize < 1) {
               // A buffer size below 1 means the default of 100 KB.
               bufferSize = 100 * 1024;
            }

            int bytes;
            byte[] buffer = new byte[bufferSize];
            while ((bytes = streamBuffer.read(buffer)) != -1) {

               // Write directly to the output stream when one is set.
               if (outBuffer != null) {
                  outBuffer.write(buffer, 0, bytes);
               } else {
                  // Pass the buffer to the listener.
                  byte[] transferBuffer = buffer;

                  // Copy only the bytes read when the buffer is not full.
                  if (bytes < buffer.length) {

                     transferBuffer = new byte[bytes];
                     System.arraycopy(buffer, 0, transferBuffer, 0, bytes);
                  }
                  listener.onPacket(rsp, bytes, 10, transferBuffer);
               }
            }
         }
         // The status is reported only after a transfer completes without an exception, and it is
         // reported even when there was no stream.
         listener.onStatus(rsp);
      } finally {
         if (streamBuffer != null) {
            streamBuffer.close();
         }
         if (outBuffer != null) {
            List raw = component.getRawHeaders();
            // The output stream is closed unless the raw headers contain
            // CloseStreamAfterTransfer=False. The input is always closed.
            if (raw == null || raw.size() == 0 || !StringUtil.containsString(raw, "CloseStreamAfterTransfer=False", true)) {
               outBuffer.close();
            }
         }
      }
   }
}
