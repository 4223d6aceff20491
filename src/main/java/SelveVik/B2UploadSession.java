/*
 * Client for the Backblaze B2 v2 HTTP API that uploads content in numbered parts and keeps the
 * tokens and position needed to resume an upload. Settings arrive through handleProperty. Each
 * part is hashed with SHA-1 and sent by uploadPart. Every request passes through sendRequest,
 * which folds extra headers and URL query strings into query parameters, rebuilds the header block
 * from the OtherHeaders text and resets per-request state in a finally block. uploadPhase records
 * which step is running, so handleErrorResponse can map token errors to 700, 701 or 702;
 * uploadFragment answers 702 by fetching a fresh part URL and sending the part once more.
 */
package SelveVik;

import java.util.Vector;

public class B2UploadSession extends JsonPathNode implements FlagListener {
    private Vector pendingQueue = new Vector();
    private Vector fileQueue = new Vector();
    private Vector groupQueue = new Vector();
    private Vector headerQueue = new Vector();
    private Vector responseQueue = new Vector();
    private Vector extraHeaders = new Vector();
    private TextBuffer apiUrl = new TextBuffer();
    private TextBuffer authToken = new TextBuffer();
    private TextBuffer fileName = new TextBuffer();
    private TextBuffer fileId = new TextBuffer();
    private TextBuffer clientModifiedTime = new TextBuffer();
    private TextBuffer nameBuffer = new TextBuffer();
    private TextBuffer scratchBuffer = new TextBuffer();
    private TextBuffer downloadAuthToken = new TextBuffer();
    private TextBuffer downloadUrl = new TextBuffer();
    private ByteStringBuilder sourceStream = new ByteStringBuilder();
    private TextBuffer contentType = new TextBuffer();
    private TextBuffer ifRevision = new TextBuffer();
    private boolean listWithMetadata;
    private int maxAppKeyResults;
    private int maxPartResults;
    private int maxResults;
    private TextBuffer bucketBuffer = new TextBuffer();
    private TextBuffer sha1Buffer = new TextBuffer();
    private boolean sendMetadataOnCopy;
    private TextBuffer uploadUrlBuffer = new TextBuffer();
    private TextBuffer uploadAuthBuffer = new TextBuffer();
    /**
     * partAuthToken, resumeFileId, partUploadUrl and nextPartNumber together make up the resumable
     * state that getResumableUploadState serializes.
     */
    private TextBuffer partAuthToken = new TextBuffer();
    private TextBuffer resumeFileId = new TextBuffer();
    private TextBuffer partUploadUrl = new TextBuffer();
    /**
     * Part number sent with the next part. It starts at 1, rises by one after each part succeeds,
     * and is saved in the resumable state.
     */
    private int nextPartNumber;
    private FlagListener delegate = null;
    /**
     * 0 for requests that use the start-file token, 1 while fetching an upload URL, and 3 while
     * sending a part. handleErrorResponse reads it to choose the error code, and resetUploadState
     * returns it to 0.
     */
    private int uploadPhase;
    /**
     * Authorization token applied to phase 0 and phase 1 requests; it is cleared when a token
     * error occurs in phase 0.
     */
    private TextBuffer startFileBuffer = new TextBuffer();
    private boolean initialized;
    /**
     * While true, resetUploadState clears only the two header lists instead of calling the base
     * resetUploadState.
     */
    private boolean retryingUpload;
    private int unusedCounter;

    /**
     * -1 by default; setSimpleUploadLimit accepts -1 or any non-negative value.
     */
    protected long simpleUploadLimit;

    /**
     * When the owner also implements FlagListener, events received here are forwarded to it.
     */
    public B2UploadSession(final Object owner, final Object settings) {
        super(owner, settings);
        if (owner instanceof FlagListener)
            delegate = (FlagListener) owner;
        // initState sets every counter, flag and buffer to its starting value, and reset reuses it
        // so a reset session matches a newly built one.
        initState();
    }

    private void initState() {
        initialized = false;
        uploadPhase = 0;
        this.fragmentSize = -1;
        unusedCounter = -1;
        listWithMetadata = false;
        maxAppKeyResults = -1;
        maxPartResults = -1;
        maxResults = -1;
        nextPartNumber = 1;
        keepAlive = true;
        sendMetadataOnCopy = false;
        simpleUploadLimit = -1L;
        retryingUpload = false;
        apiUrl.clear();
        authToken.clear();
        pendingQueue.clear();
        fileName.clear();
        fileId.clear();
        startFileBuffer.clear();
        partAuthToken.clear();
        resumeFileId.clear();
        partUploadUrl.clear();
        fileQueue.clear();
        clientModifiedTime.clear();
        nameBuffer.clear();
        scratchBuffer.clear();
        downloadAuthToken.clear();
        downloadUrl.clear();
        sourceStream.clear();
        contentType.clear();
        groupQueue.clear();
        ifRevision.clear();
        headerQueue.clear();
        bucketBuffer.clear();
        responseQueue.clear();
        sha1Buffer.clear();
        extraHeaders.clear();
        uploadUrlBuffer.clear();
        uploadAuthBuffer.clear();
    }

    public String getApiKey() {
        return nameBuffer.getText();
    }

    public void setApiKey(final String value) {
        nameBuffer.setText(value);
    }

    @Override
    public int getFragmentSize() {
        return fragmentSize;
    }

    @Override
    public void setFragmentSize(final int value) {
        // The lower bound is 5 x 1024 x 1024 bytes, so a value such as 1048576 throws error 202.
        if (value < 5242880 || value > 2147483647)
            throw new ProviderException(202, "Valid values for FragmentSize are 5242880 to 2147483647, inclusive.");
        fragmentSize = value;
    }

    private int getMaxAppKeyResults() {
        return maxAppKeyResults;
    }

    private void setMaxAppKeyResults(final int value) {
        // Parsed as (value != -1 && value < 1) || value > 10000, so -1 and 1 to 10000 pass while
        // 0, -5 and 10001 throw 202.
        if (value != -1 && value < 1 || value > 10000)
            throw new ProviderException(202, "Valid values for MaxAppKeyResults are -1 or 1-10000 (inclusive).");
        maxAppKeyResults = value;
    }

    private int getMaxPartResults() {
        return maxPartResults;
    }

    private void setMaxPartResults(final int value) {
        if (value != -1 && value < 1 || value > 1000)
            throw new ProviderException(202, "Valid values for MaxPartResults are -1 or 1-1000 (inclusive).");
        maxPartResults = value;
    }

    private int getMaxResults() {
        return maxResults;
    }

    private void setMaxResults(final int value) {
        if (value != -1 && value < 1 || value > 10000)
            throw new ProviderException(202, "Valid values for MaxResults are -1 or 1-10000 (inclusive).");
        maxResults = value;
    }

    @Override
    public String getOtherHeaders() {
        // OtherHeaders is stored in uploadUrlBuffer, which parseHeaders later splits as
        // CRLF-separated header lines.
        return uploadUrlBuffer.getText();
    }

    @Override
    public void setOtherHeaders(final String value) {
        uploadUrlBuffer.setText(value);
    }

    public void setFileName(final String value) {
        this.fileName.setText(value);
    }

    public String getResumableUploadState() {
        // State is only produced after at least one part has gone out (nextPartNumber > 1) and a
        // file id is known; otherwise an empty string is returned.
        if (nextPartNumber > 1 && resumeFileId.length() != 0) {
            // determine state to cache
            TextBuffer builder = new TextBuffer();
            builder.append(resumeFileId.getText());
            builder.append("<#[|]#>");
            builder.append(String.valueOf(nextPartNumber));
            if (partUploadUrl.length() > 0 && partAuthToken.length() > 0) {
                builder.append("<#[|]#>");
                builder.append(partUploadUrl.getText());
                builder.append("<#[|]#>");
                builder.append(partAuthToken.getText());
            }
            return builder.getText();
        } else
            return "";
    }

    public void setResumableUploadState(final String value) {
        StringList parts = new StringList();

        split(value, "<#[|]#>", parts);
        // Only the two-field and four-field forms written by getResumableUploadState are accepted;
        // any other field count throws 202. In the two-field form, the stored part URL and token
        // are left as they were.
        if (parts.size() == 2 || parts.size() == 4) {
            // restore state
            resumeFileId.setText(parts.get(0));
            nextPartNumber = parts.getInt(1);
            // The part number must be positive, so a saved value of F<#[|]#>0 throws 202.
            if (nextPartNumber <= 0)
                throw new ProviderException(202, "Invalid ResumableUploadState value.");
            if (parts.size() == 4) {
                partUploadUrl.setText(parts.get(2));
                partAuthToken.setText(parts.get(3));
            }
        } else
            throw new ProviderException(202, "Invalid ResumableUploadState value.");
    }

    public long getSimpleUploadLimit() {
        return simpleUploadLimit;
    }

    public void setSimpleUploadLimit(final long value) {
        if (value < -1L)
            throw new ProviderException(202, "Invalid SimpleUploadLimit value.");
        simpleUploadLimit = value;
    }

    @Override
    public void reset() {
        super.reset();
        initState();
    }

    @Override
    protected String handleProperty(ConfigSetting accessor) throws ProviderException {
        // When the accessor is bare, each branch returns the property; otherwise it stores the
        // accessor's value and falls through to return an empty string. Names not matched here go
        // to the base class.
        if (accessor.matchesName("APIURL") || accessor.matchesName("URL")) {
            if (accessor.isBare())
                return apiUrl.getText();
            else
                apiUrl.setText(accessor.getValue());
        } else if (accessor.matchesName("APIVersion") && accessor.isBare())
            return "v2"; // We are version 2 only.
        else if (accessor.matchesName("ClientModifiedTime")) {
            if (accessor.isBare())
                return clientModifiedTime.getText();
            else
                clientModifiedTime.setText(accessor.getValue());
        } else if (accessor.matchesName("DownloadAuthToken")) {
            if (accessor.isBare())
                return downloadAuthToken.getText();
            else
                downloadAuthToken.setText(accessor.getValue());
        } else if (accessor.matchesName("DownloadURL")) {
            if (accessor.isBare())
                return downloadUrl.getText();
            else
                downloadUrl.setText(accessor.getValue());
        } else if (accessor.matchesName("FragmentSize")) {
            // Writes go through the range-checked setters, so an out-of-range value throws 202
            // from here.
            if (accessor.isBare())
                return "" + getFragmentSize();
            else
                setFragmentSize(accessor.getInt());
        } else if (accessor.matchesName("IfRevision")) {
            if (accessor.isBare())
                return ifRevision.getText();
            else
                ifRevision.setText(accessor.getValue());
        } else if (accessor.matchesName("ListWithMetadata")) {
            if (accessor.isBare())
                return listWithMetadata ? "True" : "False";
            else
                listWithMetadata = accessor.getBoolean();
        } else if (accessor.matchesName("MaxAppKeyResults")) {
            if (accessor.isBare())
                return "" + getMaxAppKeyResults();
            else
                setMaxAppKeyResults(accessor.getInt());
        } else if (accessor.matchesName("MaxPartResults")) {
            if (accessor.isBare())
                return "" + getMaxPartResults();
            else
                setMaxPartResults(accessor.getInt());
        } else if (accessor.matchesName("MaxResults")) {
            if (accessor.isBare())
                return "" + getMaxResults();
            else
                setMaxResults(accessor.getInt());
        } else if (accessor.matchesName("ResumableUploadState")) {
            if (accessor.isBare())
                return getResumableUploadState();
            else
                setResumableUploadState(accessor.getValue());
        } else if (accessor.matchesName("SendMetadataOnCopy")) {
            if (accessor.isBare())
                return sendMetadataOnCopy ? "True" : "False";
            else
                sendMetadataOnCopy = accessor.getBoolean();
        } else if (accessor.matchesName("SimpleUploadLimit")) {
            if (accessor.isBare())
                return "" + getSimpleUploadLimit();
            else
                setSimpleUploadLimit(accessor.getLong());
        } else
            return super.handleProperty(accessor);
        return "";
    }

    /**
     * Produces apiUrl + /b2api/v2/ + str; with apiUrl A and str b2_get_upload_url, the result is
     * A/b2api/v2/b2_get_upload_url.
     */
    private void buildApiUrl(final String str, final TextBuffer buffer) {
        buffer.setText(apiUrl.getText());
        buffer.append("/b2api/");
        buffer.append("v2");
        buffer.append('/');
        buffer.append(str);
    }

    private void computeSha1(final String name, final ByteStringBuilder content, final TextBuffer hashBuffer) {
        computeDigest("sha1", name, content, sourceStream, false, false, hashBuffer);
    }

    /**
     * Asks B2 for an upload URL and token, keyed by file id for parts or by bucket id otherwise.
     * The uploadUrl and authorizationToken fields of the JSON reply are stored into the two
     * buffers.
     */
    private void getUploadUrl(final String id, final boolean forParts, final TextBuffer urlBuffer, final TextBuffer authBuffer) {
        final String endPoint = forParts ? "b2_get_upload_part_url" : "b2_get_upload_url";
        buildApiUrl(endPoint, urlBuffer);
        // The parameter is added before sending because buildRequestUrl appends the query
        // parameters to the request URL.
        addQueryParam(forParts ? "fileId" : "bucketId", id);
        // Phase 1 makes a token failure here surface as 701; sendRequest sets the phase back to 0
        // in its finally block.
        uploadPhase = 1;
        super.setAuthorization(startFileBuffer.getText());
        sendRequest(urlBuffer.getText(), 1, "");
        json.selectPath("/json/uploadUrl");
        urlBuffer.setText(getText());
        json.selectPath("/json/authorizationToken");
        authBuffer.setText(getText());
    }

    @Override
    protected void uploadFragment(final ByteStringBuilder content, final long length) {
        final TextBuffer hash = new TextBuffer();

        try {
            // The content is hashed once, and the retry below sends the same content with the same
            // hash.
            computeSha1("", content, hash);
            uploadPart(content, hash.getText());
        } catch (ProviderException error) {
            // handleErrorResponse produces 702 for a bad or expired token during a part upload, or
            // for a busy service. A fresh part URL and token are fetched and the part is sent once
            // more; a second failure propagates.
            if (error.getErrorCode() == 702) {
                // This is set before resetting so that resetUploadState clears only the header
                // lists and keeps the base upload state for the retry.
                retryingUpload = true;
                // retry
                resetUploadState();
                getUploadUrl(resumeFileId.getText(), true, partUploadUrl, partAuthToken);
                uploadPart(content, hash.getText());
            } else
                throw error;
        } finally {
            // Runs on success and on failure, so the retry flag is never left set after this
            // fragment.
            retryingUpload = false;
            resetUploadState();
        }
    }

    private void uploadPart(final ByteStringBuilder content, final String hash) {
        // Phase 3 makes a token error here clear the cached part URL and token and surface as 702.
        uploadPhase = 3;
        super.setAuthorization(partAuthToken.getText());
        addHeader("X-Bz-Part-Number", String.valueOf(nextPartNumber));
        addHeader("X-Bz-Content-Sha1", hash);
        sendRequest(partUploadUrl.getText(), 2, content.getBytes(), content.getLength(), true);
        // The counters advance only after sendRequest returns. If it throws, the same part number
        // is sent again on retry.
        uploadedBytes += content.getLength();
        nextPartNumber++;
    }


    /**
     * Passes each extraHeaders pair and each name=value pair from any ?query part of url to
     * addQueryParam, and strips that part from the URL. Every entry of queryParams is then
     * appended, with names and values encoded, as ?name=value joined by &.
     */
    private void buildRequestUrl(final String url, final TextBuffer requestUrl) {
        requestUrl.setText(url);
        requestUrl.trim();
        // Copiar los extraHeaders a los urlParameters.
        for (var i = 0; i < extraHeaders.size(); i++) {
            HttpNameValuePair nvp = (HttpNameValuePair) extraHeaders.get(i);

            addQueryParam(nvp.getName(), nvp.getValue());
        }
        // Tomar los query parameters del url y copiarlos a los urlParameters.
        int queryIndex = requestUrl.indexOf('?');

        if (queryIndex > -1) {
            StringList queryParts = new StringList();
            split(requestUrl.substring(queryIndex + 1), "&", queryParts);
            requestUrl.crop(0, queryIndex);
            TextBuffer buffer = new TextBuffer();
            TextBuffer buffer2 = new TextBuffer();

            for (var i = 0; i < queryParts.size(); i++) {
                buffer.setText(queryParts.get(i));
                queryIndex = buffer.indexOf('=');
                // A part with no '=' is added as a name with an empty value. A part such as =x,
                // with nothing before '=', is skipped.
                if (queryIndex < 0 || queryIndex >= buffer.length() - 1)
                    buffer2.clear();
                else if (queryIndex > 0) {
                    buffer2.setText(buffer.substring(queryIndex + 1));
                    buffer.crop(0, queryIndex);
                } else
                    continue;

                addQueryParam(buffer.getText(), buffer2.getText());
            }
        }
        // Tomar los urlParameters y copiarlos a los query parameters del url.
        for (var j = 0; j < queryParams.size(); j++) {
            NameValuePair nvp = (NameValuePair) queryParams.get(j);

            // The first parameter is joined with '?', every later one with '&'.
            requestUrl.append((j > 0) ? '&' : '?');
            requestUrl.appendEncoded(nvp.getName());
            requestUrl.append('=');
            requestUrl.appendEncoded(nvp.getValue());
        }
    }

    /**
     * Turns the OtherHeaders text into requestHeaders. Each CRLF-separated line containing a colon
     * becomes a new header, named by the text before the colon, with the trimmed remainder as its
     * value.
     */
    protected void parseHeaders() {
        TextBuffer buffer = new TextBuffer();
        DelimitedTokenizer tokenizer = new DelimitedTokenizer();
        NameValuePair entry = null;

        tokenizer.resetWith(uploadUrlBuffer.getText(), "\r\n");
        tokenizer.setSkipEmpty(true);
        while (tokenizer.hasMoreTokens()) {
            buffer.setText(tokenizer.nextToken());
            int i = buffer.indexOf(':');

            // A line without a colon is joined to the previous header's value by one space. Such
            // lines are dropped when no header has been seen yet.
            if (i >= 0) {
                entry = new NameValuePair();
                entry.setName(buffer.getText(), i);
                buffer.removeFirst(i + 1);
                buffer.trim();
                entry.setValue(buffer.getText());
                requestHeaders.add(entry);
            } else if (entry != null) {
                // continuation line of the previous header
                buffer.trim();

                entry.appendValue(" ");
                entry.appendValue(buffer.getText());
            }
        }
    }

    /**
     * Serializes requestHeaders as Name: value lines, each ending in CRLF.
     */
    private void writeHeaders() {
        NameValuePair entry = null;
        TextBuffer buffer = new TextBuffer();

        for (int i = 0; i < requestHeaders.size(); i++) {
            entry = (NameValuePair) requestHeaders.get(i);

            buffer.append(entry.getName());
            buffer.append(": ");
            buffer.append(entry.getValue());
            buffer.append("\r\n");
        }
        // The combined header block is handed to the base class as its other headers.
        super.setOtherHeaders(buffer.getText());
    }

    /**
     * Every request goes through here. Phase 0 requests carry the start-file token, and the URL,
     * headers and body are set up before execute runs.
     */
    @Override
    protected void sendRequest(final String url, final int method, final byte[] buffer, final int length, boolean last) {
        int len = length;
        TextBuffer buf = new TextBuffer();

        // With length -1 and a 10-byte buffer, len becomes 10 and the whole buffer is sent.
        if (len < 0)
            len = buffer.length;
        try {
            if (uploadPhase == 0)
                setAuthorization(startFileBuffer.getText());
            buildRequestUrl(url, buf);
            parseHeaders();
            writeHeaders();
            setUrl(buf.getText());
            writeBody(buffer, 0, len);
            execute(method, last);
        } finally {
            // Cerrar la conexion si la peticion no termino.
            if (!keepAlive)
                closeConnection();
            // Runs even when execute throws, so the next request starts at phase 0 with empty
            // authorization and empty other headers.
            resetRequest();
            resetUploadState();
        }
    }

    @Override
    protected void resetUploadState() {
        uploadPhase = 0;
        if (retryingUpload) {
            requestHeaders.clear();
            extraHeaders.clear();
        } else
            super.resetUploadState();
        super.resetRequest();
        super.setAuthorization("");
        super.setOtherHeaders("");
    }

    @Override
    protected void handleErrorResponse(final TextBuffer mainResponse) {
        TextBuffer buffer = new TextBuffer();
        int errorCode = 0;

        resetParser();
        try {
            // parse out a proper message if possible.
            secondaryState.load(mainResponse.getText());
            secondaryState.parse();
            secondaryState.select("/json/code");
            buffer.setFormatted("Server Error [%s]", new Object[]{getText()});
            if (hasPath("/json/message") && getText().length() > 0)
                buffer.appendFormatted(": %s", new Object[]{getText()});
        } catch (Exception ignore) {
            buffer.setText("Unable to parse the response error from the received data.");
        }
        // The code is chosen by substrings of the built text: token errors by phase below, a busy
        // service_unavailable reply as 702, unauthorized or unsupported as 603, and anything else
        // as 600.
        if (buffer.contains("bad_auth_token") || buffer.contains("expired_auth_token"))
            switch (uploadPhase) {
                case 3:
                    partAuthToken.clear();
                    partUploadUrl.clear();
                    // continues with case 2
                case 2:
                    errorCode = 702;
                    break;
                case 1:
                    errorCode = 701;
                    break;
                case 0:
                    startFileBuffer.clear();
                    errorCode = 700;
                    break;
                default:
                    errorCode = 700;
            }
        else if (buffer.contains("service_unavailable") && buffer.contains("busy"))
            errorCode = 702;
        else if (buffer.contains("unauthorized") || buffer.contains("unsupported"))
            errorCode = 603;
        else
            errorCode = 600;
        throw new ProviderException(errorCode, buffer.getText());
    }


    @Override
    public void onFlags(final int opCode, final int errorCode, final boolean[] flags) {
        if (delegate != null)
            delegate.onFlags(opCode, errorCode, flags);
    }
}
