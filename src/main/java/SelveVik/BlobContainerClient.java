/*
 * Implements a client for a blob storage REST service on top of an XPath-capable HTTP base,
 * configured through string-named properties that handleProperty reads and writes. Each operation
 * builds a URL from the account name, the endpoint suffix, the container and the blob, then sends
 * it through executeRequest. That method merges query parameters, turns the user's raw header text
 * into request headers, signs the request and transmits it, and it clears the per-request state in
 * a finally block. Block uploads funnel through putBlockInternal, while batch delete packs signed
 * DELETE sub-requests into one multipart body. resetState holds every default and is shared by the
 * constructor and reset.
 */
package SelveVik;

import java.util.Vector;

/**
 * The base class supplies the request, header, response and XML helpers that several methods here
 * override. The listener interface is used only to relay onFlags to the parent.
 */
public class BlobContainerClient extends XPathNavigator implements BlobContainerClientListener {

    /**
     * Field initializers run before this body, so the buffers and the reinitializeAuth flag (still
     * false) already exist when resetState runs below.
     */
    public BlobContainerClient(Object parent, Object propertyHost) {
        super(parent, propertyHost);
        // Flag callbacks are forwarded to the parent only if it implements BlobContainerClientListener.
        if (parent instanceof BlobContainerClientListener) {
            parentListener = (BlobContainerClientListener) parent;
        }

        // Both helpers must exist before resetState. Because reinitializeAuth is still false at
        // that point, resetState skips the auth helper, and the explicit setEndpoints call just
        // above configures it exactly once during construction.
        signer = new SharedKeySigner(propertyHost);
        propertyDelegate = new AuthHelper(null, propertyHost, this);
        propertyDelegate.setEndpoints("", "", "");
        resetState();
        // From now on, every reset() also clears the auth helper's endpoints through resetState.
        reinitializeAuth = true;
    }

    /**
     * Restores each option to its default. A value of -1 is the default for appendedBlockCount,
     * leaseBreakPeriod and maxResults, and the MaxResults and SimpleUploadLimit setters both
     * accept -1.
     */
    private void resetState() {
        appendedBlockCount = -1;
        autoAddBlocks = true;
        encodeBlockIds = true;
        // The product is 104,857,600 bytes, which is small enough to be computed in int arithmetic
        // before it is stored in the long field.
        maxBufferSize = 100 * 1024 * 1024;
        includeSnapshots = false;
        includeSoftDeleted = false;
        includeSystemContainers = false;
        includeUncommittedBlobs = false;
        leaseBreakPeriod = -1;
        includeMetadata = false;
        maxResults = -1;
        prefixes.clear();
        verifyResponses = true;
        sendMetadata = false;
        sendMetadataOnCopy = false;
        sendMetadataOnPutBlockList = false;
        sendMetadataOnSnapshot = false;
        // The product is 268,435,456 bytes, which lies inside the -1 to 5,368,709,120 range that
        // setSimpleUploadLimit enforces.
        simpleUploadLimit = 256 * 1024 * 1024;
        storePrefixList = false;
        useHttps = true;
        deletePermanently = false;

        accountKey.clear();
        blobNames.clear();
        accountName.clear();
        // parseResponseHeaders sends this value as the x-ms-version header on every request.
        apiVersion.set("2023-11-03");
        blobItems.clear();
        blobContent.reset();
        blobSource.clear();
        previousSnapshotSource.clear();
        blockList.clear();
        blockListSeparator.set(",");
        container.clear();
        listEntries.clear();
        sourcePath.clear();
        copyId.clear();
        copyProgress.clear();
        copySourceUrl.clear();
        copySourceRange.clear();
        copyStatus.clear();
        copyStatusDesc.clear();
        dateFormat.clear();
        // appendBlobUrl places this suffix directly after "<account>.blob", so it has to start
        // with its own dot.
        endpointHost.set(".core.windows.net");
        etag.clear();
        ifMatch.clear();
        leaseId.clear();
        queuedBlocks.clear();
        blobPath.clear();
        blobPrefix.clear();
        previousSnapshot.clear();
        pageRanges.clear();
        metadata.clear();
        sharedAccessSignature.clear();
        deleteSource.clear();
        bodyOverride.clear();
        responseHeaderText.clear();

        // This is false during construction and true after it, so resetState leaves the auth
        // helper alone only on the constructor's own call.
        if (reinitializeAuth)
            propertyDelegate.setEndpoints("", "", "");
    }

    public String getApiVersion() {
        return apiVersion.getString();
    }

    public void setApiVersion(String value) {
        apiVersion.set(value);
    }

    /**
     * This returns the override text rather than the base class's value. When the text is
     * non-empty, signRequest sends it verbatim in place of a bearer token or a shared-key
     * signature.
     */
    @Override
    public String getAuthorization() {
        return bodyOverride.getString();
    }

    /**
     * Storing the text here does not touch the base class's authorization. executeRequest copies
     * the effective value over on each request.
     */
    @Override
    public void setAuthorization(String requestText) {
        bodyOverride.set(requestText);
    }

    public String getEndpoint() {
        return endpointHost.getString();
    }

    /**
     * Trims the value, restores the default when it ends up empty, and drops one trailing slash so
     * that appendBlobUrl's own '/' is not doubled. For example, " .example.net/ " becomes
     * ".example.net", while ".x//" keeps one slash and becomes ".x/".
     */
    public void setEndpoint(String value) {
        endpointHost.set(value);
        endpointHost.trim();
        if (endpointHost.length() == 0) {
            endpointHost.set(".core.windows.net");
        } else if (endpointHost.endsWith("/")) {
            endpointHost.keepRange(0, endpointHost.length() - 1);
        }
    }

    private int getMaxResults() {
        return maxResults;
    }

    /**
     * The accepted values are -1 and 1 through 5000. So 0 and -2 are rejected, and so is 5001,
     * each with code 202.
     */
    private void setMaxResults(int value) {
        if ((value != -1 && value < 1) || value > 5000)
            throw new ProviderException(202, "Valid values for MaxResults are -1 or 1-5000 (inclusive).");
        maxResults = value;
    }

    /**
     * This returns the raw header text the user supplied. On each request, parseResponseHeaders
     * splits it into request headers.
     */
    @Override
    public String getOtherHeaders() {
        return responseHeaderText.getString();
    }

    @Override
    public void setOtherHeaders(String responseText) {
        responseHeaderText.set(responseText);
    }

    @Override
    public void setRange(String urlList) {
        range.set(urlList);
    }

    public String getSharedAccessSignature() {
        return sharedAccessSignature.getString();
    }

    public long getSimpleUploadLimit() {
        return simpleUploadLimit;
    }

    /**
     * The accepted range is -1 through 5,368,709,120, which is 5 × 1024³. Anything below -1 or
     * above that is rejected with code 202.
     */
    public void setSimpleUploadLimit(long value) {
        if (value < -1 || value > 5368709120L)
            throw new ProviderException(202, "Invalid SimpleUploadLimit value.");
        simpleUploadLimit = value;
    }

    public boolean isStorePrefixList() {
        return storePrefixList;
    }

    public void setStorePrefixList(boolean value) {
        storePrefixList = value;
    }

    /**
     * The base defaults are restored first and then this class's defaults, so both layers start
     * over.
     */
    @Override
    public void reset() {
        super.reset();
        resetState();
    }

    /**
     * Dispatches on the property name. A bare setting (one with no value) is a read and returns
     * the current value as a string, with booleans rendered as "True"/"False". Any other setting
     * is a write and falls through to return "". Read-only names test both the name and isBare, so
     * a write to one of them does not stop there and ends in the base handler. Names this class
     * does not recognise are also passed to the base handler.
     */
    @Override
    protected String handleProperty(ConfigSetting attr) throws ProviderException {
        if (attr.matchesName("APIVersion")) {
            if (attr.isBare())
                return getApiVersion();
            setApiVersion(attr.getValue());
        } else if (attr.matchesName("AppendedBlockCount") && attr.isBare()) {
            return "" + appendedBlockCount;
        } else if (attr.matchesName("AutoAddBlocks")) {
            if (attr.isBare())
                return autoAddBlocks ? "True" : "False";
            autoAddBlocks = attr.getBoolean();
        } else if (attr.matchesName("BlobAccessTier") && attr.isBare()) {
            // Every indexed blob property checks 0 <= index < blobItems.size() before reading.
            // With three listed items, indices 0–2 work and 3 raises code 605.
            int index = attr.getIndex();
            if (index < 0 || index >= blobItems.size())
                throw new ProviderException(605, "Invalid index.");
            ParseState blobItem = (ParseState) blobItems.get(index);
            return blobItem.getDatabase();
        } else if (attr.matchesName("BlobAccessTierChanged") && attr.isBare()) {
            int index = attr.getIndex();
            if (index < 0 || index >= blobItems.size())
                throw new ProviderException(605, "Invalid index.");
            ParseState blobItem = (ParseState) blobItems.get(index);
            return blobItem.getTable();
        } else if (attr.matchesName("BlobAccessTierInferred") && attr.isBare()) {
            int index = attr.getIndex();
            if (index < 0 || index >= blobItems.size())
                throw new ProviderException(605, "Invalid index.");
            ParseState blobItem = (ParseState) blobItems.get(index);
            return blobItem.isComplete() ? "True" : "False";
        } else if (attr.matchesName("BlobArchiveStatus") && attr.isBare()) {
            int index = attr.getIndex();
            if (index < 0 || index >= blobItems.size())
                throw new ProviderException(605, "Invalid index.");
            ParseState blobItem = (ParseState) blobItems.get(index);
            return blobItem.getSchema();
        } else if (attr.matchesName("BlobCacheControl")) {
            int index = attr.getIndex();
            if (index < 0 || index >= blobItems.size())
                throw new ProviderException(605, "Invalid index.");
            ParseState blobItem = (ParseState) blobItems.get(index);
            if (attr.isBare())
                return blobItem.getQuery();
            blobItem.setQuery(attr.getValue());
        } else if (attr.matchesName("BlobContentLanguage")) {
            int index = attr.getIndex();
            if (index < 0 || index >= blobItems.size())
                throw new ProviderException(605, "Invalid index.");
            ParseState blobItem = (ParseState) blobItems.get(index);
            if (attr.isBare())
                return blobItem.getLabel();
            blobItem.setLabel(attr.getValue());
        } else if (attr.matchesName("BlobRetentionDaysLeft") && attr.isBare()) {
            int index = attr.getIndex();
            if (index < 0 || index >= blobItems.size())
                throw new ProviderException(605, "Invalid index.");
            ParseState blobItem = (ParseState) blobItems.get(index);
            return "" + blobItem.getCount();
        } else if (attr.matchesName("BlobSoftDeleteTime") && attr.isBare()) {
            int index = attr.getIndex();
            if (index < 0 || index >= blobItems.size())
                throw new ProviderException(605, "Invalid index.");
            ParseState blobItem = (ParseState) blobItems.get(index);
            return blobItem.getComment();
        } else if (attr.matchesName("BlobResourceType") && attr.isBare()) {
            int index = attr.getIndex();
            if (index < 0 || index >= blobItems.size())
                throw new ProviderException(605, "Invalid index.");
            ParseState blobItem = (ParseState) blobItems.get(index);
            return blobItem.getExtra();
        } else if (attr.matchesName("BlockListStringSeparator")) {
            if (attr.isBare())
                return blockListSeparator.getString();
            blockListSeparator.set(attr.getValue());
        } else if (attr.matchesName("CopyId") && attr.isBare()) {
            return copyId.getString();
        } else if (attr.matchesName("CopyProgress") && attr.isBare()) {
            return copyProgress.getString();
        } else if (attr.matchesName("CopyStatus") && attr.isBare()) {
            return copyStatus.getString();
        } else if (attr.matchesName("CopySourceURL")) {
            if (attr.isBare())
                return copySourceUrl.getString();
            copySourceUrl.set(attr.getValue());
        } else if (attr.matchesName("CopySourceRange")) {
            if (attr.isBare())
                return copySourceRange.getString();
            copySourceRange.set(attr.getValue());
        } else if (attr.matchesName("PutBlockFromURL") && !attr.isBare()) {
            // The value is split on commas into blob name, block id and source URL, in that order.
            // The result is the id as it was sent, which is the Base64 form when EncodeBlockIds is
            // on.
            String[] parts = StringUtil.split(attr.getValue(), ",");
            return putBlockFromUrl(parts[0], parts[1], parts[2]);
        } else if (attr.matchesName("CopyStatusDesc") && attr.isBare()) {
            return copyStatusDesc.getString();
        } else if (attr.matchesName("EncodeBlockIds")) {
            if (attr.isBare())
                return encodeBlockIds ? "True" : "False";
            encodeBlockIds = attr.getBoolean();
        } else if (attr.matchesName("Endpoint")) {
            if (attr.isBare())
                return getEndpoint();
            setEndpoint(attr.getValue());
        } else if (attr.matchesName("ETag") && attr.isBare()) {
            return etag.getString();
        } else if (attr.matchesName("IfMatch")) {
            if (attr.isBare())
                return ifMatch.getString();
            ifMatch.set(attr.getValue());
        } else if (attr.matchesName("IncludeSnapshots")) {
            if (attr.isBare())
                return includeSnapshots ? "True" : "False";
            includeSnapshots = attr.getBoolean();
        } else if (attr.matchesName("IncludeSoftDeleted")) {
            if (attr.isBare())
                return includeSoftDeleted ? "True" : "False";
            includeSoftDeleted = attr.getBoolean();
        } else if (attr.matchesName("IncludeUncommittedBlobs")) {
            if (attr.isBare())
                return includeUncommittedBlobs ? "True" : "False";
            includeUncommittedBlobs = attr.getBoolean();
        } else if (attr.matchesName("LastStringToSign") && attr.isBare()) {
            // Returns whatever text the signer assembled for its most recent signature, which is
            // useful for comparing with what the service expected.
            return signer.getStringToSign();
        } else if (attr.matchesName("LeaseBreakPeriod") && attr.isBare()) {
            return "" + leaseBreakPeriod;
        } else if (attr.matchesName("IncludeMetadata")) {
            if (attr.isBare())
                return includeMetadata ? "True" : "False";
            includeMetadata = attr.getBoolean();
        } else if (attr.matchesName("MaxResults")) {
            if (attr.isBare())
                return "" + getMaxResults();
            setMaxResults(attr.getInt());
        } else if (attr.matchesName("PageRangeCleared") && attr.isBare()) {
            int index = attr.getIndex();
            if (index < 0 || index >= pageRanges.size())
                throw new ProviderException(605, "Invalid index.");
            BlobPageRange pageRange = (BlobPageRange) pageRanges.get(index);
            return pageRange.hasValue() ? "True" : "False";
        } else if (attr.matchesName("Prefix") && attr.isBare()) {
            int index = attr.getIndex();
            if (index < 0 || index >= prefixes.size())
                throw new ProviderException(605, "Invalid index.");
            return prefixes.get(index);
        } else if (attr.matchesName("PrefixCount") && attr.isBare()) {
            return "" + prefixes.size();
        } else if (attr.matchesName("PreviousSnapshot")) {
            if (attr.isBare())
                return previousSnapshot.getString();
            previousSnapshot.set(attr.getValue());
        } else if (attr.matchesName("SendMetadata")) {
            if (attr.isBare())
                return sendMetadata ? "True" : "False";
            sendMetadata = attr.getBoolean();
        } else if (attr.matchesName("SendMetadataOnCopy")) {
            if (attr.isBare())
                return sendMetadataOnCopy ? "True" : "False";
            sendMetadataOnCopy = attr.getBoolean();
        } else if (attr.matchesName("SendMetadataOnPutBlockList")) {
            if (attr.isBare())
                return sendMetadataOnPutBlockList ? "True" : "False";
            sendMetadataOnPutBlockList = attr.getBoolean();
        } else if (attr.matchesName("SendMetadataOnSnapshot")) {
            if (attr.isBare())
                return sendMetadataOnSnapshot ? "True" : "False";
            sendMetadataOnSnapshot = attr.getBoolean();
        } else if (attr.matchesName("SharedAccessSignature")) {
            if (attr.isBare())
                return sharedAccessSignature.getString();
            sharedAccessSignature.set(attr.getValue());
        } else if (attr.matchesName("SimpleUploadLimit")) {
            if (attr.isBare())
                return "" + getSimpleUploadLimit();
            setSimpleUploadLimit(attr.getLong());
        } else if (attr.matchesName("StorePrefixList")) {
            if (attr.isBare())
                return isStorePrefixList() ? "True" : "False";
            setStorePrefixList(attr.getBoolean());
        } else if (attr.matchesName("DateFormat")) {
            if (attr.isBare())
                return dateFormat.getString();
            dateFormat.set(attr.getValue());
        } else if (propertyDelegate != null && propertyDelegate.isOAuthProperty(attr)) {
            return propertyDelegate.handleProperty(attr);
        } else if (attr.matchesName("LogLevel")) {
            if (attr.isBare())
                return super.handleProperty(attr);
            propertyDelegate.handleProperty(attr);
            return super.handleProperty(attr);
        } else if (attr.matchesName("DeletePermanently")) {
            if (attr.isBare())
                return deletePermanently ? "True" : "False";
            deletePermanently = attr.getBoolean();
        } else if (attr.matchesName("IncludeSystemContainers")) {
            if (attr.isBare())
                return includeSystemContainers ? "True" : "False";
            includeSystemContainers = attr.getBoolean();
        } else if (attr.matchesName("BatchDeleteBlob") && !attr.isBare()) {
            // The value is a comma-separated list of blob names. The delete option is fixed at 2,
            // so each sub-request carries "x-ms-delete-snapshots: include".
            batchDeleteBlobs(attr.getValueString(), 2);
        } else {
            return super.handleProperty(attr);
        }

        return "";
    }

    /**
     * Records a block id as given, without Base64. putBlockInternal calls this with type 1 and the
     * raw id, while the encoded form goes only to the service and lastBlockId.
     */
    public void addBlockId(String listEntryBlob, int listEntryType) {
        requireValue(listEntryBlob, "Id must be specified when calling this method.");
        if (listEntryType < 0 || listEntryType > 2)
            throw new ProviderException(202, "BlockListType must be 0, 1, or 2.");

        BlobBlockListEntry listEntry = new BlobBlockListEntry();
        listEntry.append(listEntryBlob);
        listEntry.setBlockListType(listEntryType);
        blockList.add(listEntry);
    }

    /**
     * Needs a container and between 1 and 256 blob names. A deleteOption of 0 sends no snapshot
     * header, 1 sends "only" and 2 sends "include". Each blob becomes one multipart part that
     * holds a complete signed DELETE request. The whole body then goes to the container URL with
     * restype=container and comp=batch, and verifyBatchResponse checks one sub-response per blob,
     * in the same order.
     */
    private void batchDeleteBlobs(String blobNames, int deleteOption) {
        requireContainer();
        checkRequired(blobNames, "Blob list must be specified when calling this method.",
                true);
        if (deleteOption < 0 || deleteOption > 2)
            throw new ProviderException(202, "DeleteAction must be 0, 1, or 2.");

        Vector blobs = new Vector();
        PacketBuffer tmpUrl = new PacketBuffer();
        parseBlobNames(blobNames, blobs);

        if (blobs.size() == 0)
            throw new ProviderException(202, "Batch delete at least one target blob");
        // For example, 300 names produce the message "Each batch delete request supports a maximum
        // of 256 subrequests, but was 300."
        if (blobs.size() > 256) {
            tmpUrl.format(
                    "Each batch delete request supports a maximum of %d subrequests, but was %d.",
                    256,
                    blobs.size());
            throw new ProviderException(202, tmpUrl.getString());
        }

        PacketBuffer batchUrl = new PacketBuffer();
        String tmpContainer = container.getString();
        // Passing an empty blob name yields the container URL, with any shared access signature
        // appended. The two addQueryParam calls go into the shared parameter list that buildUrl
        // later merges into the URL.
        appendBlobUrl(tmpContainer, "", batchUrl);
        addQueryParam("restype", "container");
        addQueryParam("comp", "batch");

        ContentSource mp = new ContentSource(null, syncObject);

        // One part is created per blob, so the part index i always matches blob i.
        mp.setMaxParts(blobs.size());
        mp.setContentType("multipart/mixed");

        for (int i = 0; i < blobs.size(); i++) {
            PacketBuffer blob = (PacketBuffer) blobs.get(i);

            Vector extraHeaders = new Vector();
            Vector sigHeaders = new Vector();
            PacketBuffer sigText = new PacketBuffer();
            PacketBuffer deleteBlobUrl = new PacketBuffer();
            PacketBuffer queryPrefix = new PacketBuffer();
            PacketBuffer stringBuffer = new PacketBuffer();
            PacketBuffer subRequest = new PacketBuffer();

            mp.getParts().add(mp.createPart());
            mp.setPartContentType(i, "application/http");
            mp.setPartEncoding(i, 4);

            // The same parameter is put both into the signed parameters and into the request line,
            // so that the signature covers the URL the sub-request actually names.
            if (deletePermanently) {
                addPair(sigHeaders, "deletetype", "permanent", false);
                queryPrefix.set("?deletetype=permanent");
            }

            // The blob name is encoded with the same helper appendBlobUrl uses, so the path in
            // this request line matches the URL that is signed below.
            subRequest.appendFormat("DELETE /%s/", tmpContainer);
            SharedKeySigner.writeEncodedUnreserved(blob.getString(), subRequest);
            subRequest.appendFormat("%s HTTP/1.1\r\n", queryPrefix.getString());

            if (deleteOption >= 1) {
                String deleteOptionStr = deleteOption == 1 ? "only"
                        : "include";
                subRequest.appendFormat("x-ms-delete-snapshots: %s\r\n",
                        deleteOptionStr);
                addPair(extraHeaders, "x-ms-delete-snapshots", deleteOptionStr,
                        false);
            }

            // Each sub-request is signed against its own full blob URL. Passing isUpdating as true
            // makes signRequest set the signer's content length to 0, which matches the
            // "Content-Length: 0" line written below.
            appendBlobUrl(tmpContainer, blob.getString(), deleteBlobUrl);
            signRequest(6, deleteBlobUrl.getString(), sigHeaders,
                    extraHeaders, true, sigText);

            // After signing, the first x-ms-date entry in extraHeaders is copied into the
            // sub-request, so the date it carries is the one that was signed. If signing added no
            // such header, no date line is written.
            for (int j = 0; j < extraHeaders.size(); j++) {
                HttpNameValuePair nv = (HttpNameValuePair) extraHeaders.get(j);
                if (compareIgnoreCase(nv.getName(), "x-ms-date") == 0) {
                    stringBuffer.set(nv.getValue());
                    subRequest.appendFormat("x-ms-date: %s\r\n", nv.getValue());
                    break;
                }
            }

            subRequest.appendFormat("Authorization: %s\r\n", sigText.getString());
            subRequest.append("Content-Length: 0\r\n");
            mp.setPartData(i, subRequest.toBytes());
        }

        PacketBuffer resultBuffer = new PacketBuffer();
        // The encode call has to come before reading the body and the headers. The multipart
        // Content-Type header, which names the part separator, is then copied onto this request so
        // the service can split the body.
        mp.encode();
        resultBuffer.setBytes(mp.getEncodedBody());

        Vector headers = mp.getHeaders();
        for (int i = 0; i < headers.size(); i++) {
            SpacedText st = (SpacedText) headers.get(i);
            if (st.matchesLabel("Content-Type")) {
                addHeader(st.getName(), st.getValue());
                break;
            }
        }

        // The request uses verb code 2. After it returns, verifyBatchResponse reads the base
        // class's stored response.
        sendWithBody(batchUrl.getString(), 2, resultBuffer.getString());
        verifyBatchResponse(blobs);
    }

    /**
     * Sends a block whose data the service copies from a URL rather than from this client.
     * copySourceUrl holds the URL only for the duration of the put and reads empty again
     * afterwards. The return value is the id as sent.
     */
    private String putBlockFromUrl(String blob, String block, String url) {
        requireContainer();
        checkRequired(blob, "BlockBlob must be specified when calling this method.",
                true);
        requireValue(block, "BlockId must be specified when calling this method.");
        requireValue(url,
                "The CopySourceURL property must be set before calling this method.");
        copySourceUrl.set(url);
        putBlockInternal(blob, block, lastBlockId, null, true);
        copySourceUrl.set("");
        return lastBlockId.getString();
    }

    /**
     * Produces "http(s)://<account>.blob<endpoint>/" followed by "<container>/<encoded blob>". The
     * blob name is ignored when the container is empty. The shared access signature, if any,
     * always comes last. An empty account name raises code 603 before anything is written.
     */
    private void appendBlobUrl(String containerName, String blobName,
                               PacketBuffer dst) {
        if (accountName.length() == 0)
            throw new ProviderException(603, "Account must be set.");

        dst.set(useHttps ? "https://" : "http://");
        dst.append(accountName.getString());
        dst.append(".blob");
        dst.append(endpointHost.getString());
        dst.append('/');

        if (lengthOf(containerName) > 0) {
            dst.append(containerName);
            if (lengthOf(blobName) > 0) {
                dst.append('/');
                SharedKeySigner.writeEncodedUnreserved(blobName, dst);
            }
        }

        appendSharedAccessQuery(dst);
    }

    /**
     * Rebuilds the whole response from the base class's stored headers, trailer and body, so the
     * multipart decoder sees the content type and the separator. The number of parts must equal
     * the number of blobs, and parts are paired with blobs by position. Every failing part fires
     * an error and adds a line to one message, and the loop keeps going so that every failure is
     * reported. A single code-600 exception then carries all the lines.
     */
    private void verifyBatchResponse(Vector blobs) {
        ContentSource resultSource = new ContentSource(null, syncObject);
        PacketBuffer contentHeader = new PacketBuffer();

        resultSource.setMaxParts(256);
        contentHeader.append(super.getResponseHeaders() + "\r\n" + super.getResponseTrailer() + "\r\n"
                + StringUtil.bytesToString(super.getResponseBody()));
        resultSource.setInput(contentHeader.toBytes());
        resultSource.decode();

        int partCount = resultSource.getPartCount();
        PacketBuffer sb = new PacketBuffer();
        if (partCount != blobs.size()) {
            sb.format("Batch delete mismatch: expected %d, got %d.", partCount, blobs.size());
            throw new ProviderException(0, sb.getString());
        }

        boolean error = false;

        for (int i = 0; i < resultSource.getPartCount(); i++) {
            PacketBuffer blob = (PacketBuffer) blobs.get(i);
            PacketBuffer resultItem = new PacketBuffer();
            resultItem.set(resultSource.getPart(i).getText());
            PacketBuffer subStatusCode = new PacketBuffer();
            PacketBuffer subStatusMessage = new PacketBuffer();
            // split the sub-response status line into code and message
            int pos1, pos2, pos3;
            // For example, part text starting "HTTP/1.1 202 Accepted\r\n" gives pos1 = 8, pos2 =
            // 12 and pos3 = 21. The code is then "202" (indices 9–11) and the message is
            // "Accepted" (indices 13–20).
            pos1 = resultItem.indexOf(' ');
            pos2 = resultItem.indexOfFrom(" ", pos1 + 1);
            pos3 = resultItem.indexOf("\r\n");
            subStatusCode.append(resultItem);
            subStatusMessage.append(resultItem);
            subStatusCode.keepRange(pos1 + 1, pos2);
            subStatusMessage.keepRange(pos2 + 1, pos3);
            // Only status 202 counts as success here, so any other status, 200 included, is
            // reported as a failure.
            if (subStatusCode.toInt() != 202) {
                sb.appendFormat("Failed to delete blob '%s'. Details: %s %s.\n",
                        blob.getString(), subStatusCode.getString(), subStatusMessage.getString());
                fireError(subStatusCode.toInt(), sb.getString());
                error = true;
            }
        }

        if (error)
            throw new ProviderException(600, sb.getString());
    }

    /**
     * Empty input returns without touching the vector, so batchDeleteBlobs then fails with its "at
     * least one" error. Otherwise the vector is cleared and refilled with one buffer per
     * comma-separated name, and any name of length 0 raises code 202.
     */
    private void parseBlobNames(String blobNames, Vector blobs) {
        if (lengthOf(blobNames) == 0)
            return;
        StringList tmpParams = new StringList();
        split(blobNames, ",", tmpParams);
        if (tmpParams.size() == 0)
            throw new ProviderException(202, "Malformed blob list string.");
        blobs.clear();
        for (int i = 0; i < tmpParams.size(); i++) {
            PacketBuffer tmp = new PacketBuffer();
            tmp.set(tmpParams.get(i));
            if (tmp.length() <= 0)
                throw new ProviderException(202, "Blob name can not be empty.");
            blobs.add(tmp);
        }
    }

    /**
     * Puts one block of the blob using one of three data sources. With useCopySource, the service
     * copies from copySourceUrl and no body is sent. Otherwise the given bytes are sent, or, when
     * source is null, blobContent through uploadContent. The block is added to the block list only
     * after the request returns without an exception.
     */
    private void putBlockInternal(String blob, String block,
                                  PacketBuffer blockUrl, ByteStringBuilder source,
                                  boolean useCopySource) {
        PacketBuffer tmpUrl = new PacketBuffer();
        appendBlobUrl(container.getString(), blob, tmpUrl);
        addQueryParam("comp", "block");
        blockUrl.clear();
        // With encoding on, the id is Base64 of its UTF-8 bytes, so "00000003" is sent as
        // "MDAwMDAwMDM=". The block list still receives the raw id through addBlockId.
        if (encodeBlockIds)
            blockUrl.set(java.util.Base64.getEncoder().encodeToString(block.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        else
            blockUrl.set(block);
        addQueryParam("blockid", blockUrl.getString());
        addHeaderIfPresent("x-ms-lease-id", leaseId.getString());

        if (useCopySource) {
            addHeader("x-ms-copy-source", copySourceUrl.getString());
            // A range of "0-511" becomes the header value "bytes=0-511". With no range set, the
            // header is omitted.
            if (copySourceRange.length() > 0) {
                PacketBuffer tmp = new PacketBuffer();
                tmp.format("bytes=%s", copySourceRange.getString());
                addHeader("x-ms-source-range", tmp.getString());
            }

            executeRequest(tmpUrl.getString(), 5, null, 0, false);
        } else if (source != null)
            executeRequest(tmpUrl.getString(), 5, source.getBytes(), source.size(), false);
        else
            uploadContent(tmpUrl.getString(), false);
        if (autoAddBlocks)
            this.addBlockId(block, 1);
    }

    /**
     * With setLeaseId true, some data present and file or stream input, the content is first
     * written to a temporary file and sent by length through sendWithBody. Otherwise the
     * blobContent bytes are sent directly. putBlockInternal passes false, so its uploads always
     * take the direct path. endUpload runs and the temporary file is deleted even if the send
     * throws.
     */
    private void uploadContent(String url, boolean setLeaseId) {
        beginUpload();

        PacketBuffer asyncNotify = new PacketBuffer();
        boolean async = false;
        long dataLen = dataLength(blobContent);

        if (setLeaseId && (dataLen > 0 || uploadStream != null) && (isFileInput() || isStreamInput())) {
            createTempFile(asyncNotify);
            writeTempFile(asyncNotify.getString(), true, blobContent, uploadStream);
            async = true;
            dataLen = fileSize(asyncNotify.getString());
        }

        // The temporary path stays empty unless a file was created above, so an empty path selects
        // the in-memory send.
        boolean sync = isEmptyPath(asyncNotify.getString());

        try {
            setTransferLength(dataLen);
            if (sync)
                executeRequest(url, 5, blobContent.getBytes(), blobContent.size(), false);
            else {
                // Here no byte array is given to the request, so the signer has to be told the
                // body length explicitly for the signature to match.
                signer.setContentLength(dataLen);
                sendWithBody(url, 5, "");
            }
        } finally {
            endUpload();
            if (async)
                deleteTempFile(asyncNotify.getString());
        }
    }

    private void requireContainer() {
        if (container.length() == 0)
            throw new ProviderException(604,
                    "The Container property must be set before calling this method.");
    }

    @Override
    protected void uploadChunk(ByteStringBuilder data, long dataLen) {
        boolean autoAddBlocksOld = autoAddBlocks;
        boolean encodeBlockIdsOld = encodeBlockIds;
        encodeBlockIds = true;
        autoAddBlocks = true;
        try {
            PacketBuffer block = new PacketBuffer();
            nextBlockId(block);
            putBlockInternal(blobPath.getString(), block.getString(), lastBlockId, data, false);
            uploadOffset += data.size();
        } finally {
            autoAddBlocks = autoAddBlocksOld;
            encodeBlockIds = encodeBlockIdsOld;
        }
    }

    /**
     * Adds each metadata pair as a query parameter. With avoidDupHeaders set, a name that is
     * already present is skipped. executeRequest passes false, so nothing is filtered there.
     */
    private void applyMetadata(boolean avoidDupHeaders) {
        for (int i = 0; i < metadata.size(); i++) {
            HttpNameValuePair item = (HttpNameValuePair) metadata.get(i);
            if (avoidDupHeaders && containsName(queryParams, item.getName())) {
                continue;
            }
            addQueryParam(item.getName(), item.getValue());
        }
    }

    /**
     * Everything up to and including the first '?' is dropped, so a signature pasted as
     * "?sv=a&sig=b" behaves like "sv=a&sig=b". The signature is then joined with '?' when the URL
     * has no query yet, or '&' when it does.
     */
    private void appendSharedAccessQuery(PacketBuffer url) {
        if (lengthOf(getSharedAccessSignature()) > 0) {
            PacketBuffer sap = new PacketBuffer();
            sap.set(getSharedAccessSignature());
            int pos = sap.indexOf('?');
            if (pos > -1)
                sap.deleteFirst(pos + 1);
            if (url.indexOf('?') == -1)
                url.append("?");
            else
                url.append("&");
            url.append(sap.getString());
        }
    }

    /**
     * Any query that is already in the path is split off, its values are decoded, and each pair is
     * re-added through addQueryParam. The full parameter list is then written back encoded, so
     * parameters in the URL and those added in code end up in one list. For example, "comp=list"
     * yields name comp with value list, an item such as "x" becomes name "x" with an empty value,
     * and an item starting with '=' is skipped.
     */
    private void buildUrl(String path, PacketBuffer dst) {
        dst.set(path);
        dst.set(StringUtil.normalize(dst.getString()));
        int j = dst.indexOf('?');
        if (j > -1) {
            StringList params = new StringList();
            splitInto(dst.substringFrom(j + 1), "&", params);
            dst.keepRange(0, j);

            PacketBuffer nameBuf = new PacketBuffer();
            PacketBuffer valBuf = new PacketBuffer();
            for (int i = 0; i < params.size(); i++) {
                nameBuf.set(params.get(i));
                int k = nameBuf.indexOf('=');
                if (k < 0 || k >= nameBuf.length() - 1) // parameter without a value
                {
                    valBuf.clear();
                } else if (k > 0) {
                    valBuf.set(nameBuf.substringFrom(k + 1));
                    valBuf.decode();
                    nameBuf.keepRange(0, k);
                } else {
                    continue;
                }

                addQueryParam(nameBuf.getString(), valBuf.getString());
            }
        }

        for (int i = 0; i < queryParams.size(); i++) {
            HttpNameValuePair item = (HttpNameValuePair) queryParams.get(i);
            dst.append(i > 0 ? '&' : '?');
            dst.appendEncoded(item.getName());
            dst.append('=');
            dst.appendEncoded(item.getValue());
        }
    }

    /**
     * Builds request headers, not response headers. It adds x-ms-version first and then one header
     * per "Name: value" line of the user's header text, with the value trimmed. A line without a
     * colon continues the previous header with one space, so "A: 1\r\n 2" gives A = "1 2". Such a
     * line is dropped when no header precedes it.
     */
    private void parseResponseHeaders() {
        PacketBuffer line = new PacketBuffer();
        int i;
        addHeader("x-ms-version", apiVersion.getString());

        DelimitedTokenizer tokenizer = new DelimitedTokenizer();
        DefaultNameValuePair current = null;
        tokenizer.resetWith(responseHeaderText.getString(), "\r\n");
        tokenizer.setSkipEmpty(true);

        while (tokenizer.hasMoreTokens()) {
            line.set(tokenizer.nextToken());
            i = line.indexOf(':');
            if (i >= 0) {
                current = new DefaultNameValuePair();
                current.setName(line.getString().substring(0, i));
                line.keepFrom(i + 1);
                line.trim();
                current.setValue(line.getString());
                requestHeaders.add(current);
            } else if (current != null) {
                line.trim();
                current.setValue(current.getValue() + " " + line.getString());
            }
        }
    }

    /**
     * The signature covers the shared parameter and header lists, so this has to run after
     * buildUrl and parseResponseHeaders have filled them. The result goes to the base class's
     * authorization, which bypasses this class's override.
     */
    private void writeRequestHeaders(int flags, String requestURL) {
        PacketBuffer t = new PacketBuffer();
        signRequest(flags, requestURL, queryParams, requestHeaders, false, t);
        super.setAuthorization(t.getString());
    }

    /**
     * The authorization value is chosen in a fixed order. Non-empty override text wins, then a
     * non-empty bearer token from the auth helper, and only then a shared-key signature over the
     * verb, URL, parameters and headers using the account name and key.
     */
    private void signRequest(int flags, String requestURL, Vector params,
                             Vector headers, boolean isUpdating, PacketBuffer dst) {
        if (bodyOverride.length() == 0) {
            if (lengthOf(propertyDelegate.getBearerToken()) > 0) {
                dst.set(propertyDelegate.getBearerToken());
            } else {
                PacketBuffer verb = new PacketBuffer();
                PacketBuffer t = new PacketBuffer();

                appendVerb(flags, verb);

                if (isUpdating)
                    signer.setContentLength(0); // sign with a zero content length

                signer.setCredentials(accountName.getString(), accountKey.getString());
                signer.sign(verb.getString(), requestURL, params, headers, t);
                dst.set(t.getString());
            }
        } else {
            dst.set(bodyOverride.getString());
        }
    }

    /**
     * Serialises every request header as "Name: value\r\n" into the base class's header text.
     * Calling super here keeps the user's own text in responseHeaderText untouched.
     */
    private void writeHeaderList() {
        PacketBuffer pb = new PacketBuffer();
        HttpNameValuePair nv = null;
        for (int i = 0; i < requestHeaders.size(); i++) {
            nv = (HttpNameValuePair) requestHeaders.get(i);
            pb.append(nv.getName());
            pb.append(": ");
            pb.append(nv.getValue());
            pb.append("\r\n");
        }
        super.setOtherHeaders(pb.getString());
    }

    /**
     * A negative dataLen means the whole array, which then has to be non-null. The bearer token is
     * refreshed first, but only when the helper is ready, its token has expired and neither
     * override text nor an account key is set. The remaining steps run in dependency order:
     * parameters, URL, headers, signature, header text, URL, body, send. The finally block always
     * runs completeRequest and resetRequest, and it disconnects unless keepAlive is set.
     */
    @Override
    protected void executeRequest(String url, int verb, byte[] data, int dataLen,
                                  boolean useRange) {
        if (dataLen < 0)
            dataLen = data.length;

        if (propertyDelegate.isReady() && propertyDelegate.isExpired()
                && bodyOverride.length() == 0 && accountKey.length() == 0) {
            propertyDelegate.authorize(false);
            super.setAuthorization(propertyDelegate.getBearerToken());
        }

        try {
            PacketBuffer requestURL = new PacketBuffer();
            applyMetadata(false);
            buildUrl(url, requestURL);
            parseResponseHeaders();
            if (dataLen > 0)
                signer.setContentLength(dataLen);
            writeRequestHeaders(verb, requestURL.getString());
            writeHeaderList();
            super.setRequestUrl(requestURL.getString());
            setPostData(data, 0, dataLen);
            transmit(verb, useRange);
        } finally {
            if (!keepAlive)
                disconnect();
            completeRequest();
            resetRequest();
        }
    }

    /**
     * Uses the base setters because this class's own setAuthorization and setOtherHeaders store
     * user settings. Calling those here would erase the override text and the user's header text
     * after every request.
     */
    @Override
    protected void resetRequest() {
        super.resetRequest();
        super.setAuthorization("");
        super.setContentType("");
        super.setOtherHeaders("");
        super.setRange("");
    }

    /**
     * Acts only when the response carries x-ms-error-code. The message is "Server Error [code]: "
     * followed by the decoded body, and a body that fails to decode leaves just the prefix. The
     * exception gets code 603 when the text contains "AuthenticationFailed", which also happens
     * when that is the error code itself, and code 600 otherwise.
     */
    @Override
    protected void checkErrorCode() {
        String errCode = getResponseHeader("x-ms-error-code");
        if (lengthOf(errCode) <= 0)
            return;

        PacketBuffer errMsgText = new PacketBuffer();
        try {
            errMsgText.format("Server Error [%s]: ", errCode);
            errMsgText.append(textCodec.decode(getResponseData()));
        } catch (Exception e) {

        }
        if (errMsgText.length() > 0) {
            if (errMsgText.contains("AuthenticationFailed"))
                throw new ProviderException(603, errMsgText.getString());
            else
                throw new ProviderException(600, errMsgText.getString());
        }
    }

    /**
     * Builds a message such as "Server Error [Code]: Message (Reason: …)" from the XML error
     * document, adding each optional element only when it is present. If loading or parsing
     * throws, the method returns without raising anything.
     */
    @Override
    protected void parseErrorResponse(PacketBuffer bs) {
        PacketBuffer errMsg = new PacketBuffer();
        resetXmlParser();
        try {
            xmlReader.load(bs.getString());
            xmlReader.parse();
            selectPath("/Error/Code");
            errMsg.format("Server Error [%s]", getXText());
            if (hasXPath("/Error/Message")) {
                errMsg.append(": ");
                errMsg.append(getXText());
            }
            if (hasXPath("/Error/Reason")) {
                errMsg.append(" (Reason: ");
                errMsg.append(getXText());
                errMsg.append(')');
            }
            if (hasXPath("/Error/HeaderName")) {
                errMsg.append(" (HeaderName: ");
                errMsg.append(getXText());
                errMsg.append(')');
            }
            if (hasXPath("/Error/QueryParameterName")) {
                errMsg.append(" (QueryParameterName: ");
                errMsg.append(getXText());
                errMsg.append(')');
            }
        } catch (Exception e) {
            return;
        }

        if (errMsg.contains("AuthenticationFailed"))
            throw new ProviderException(603, errMsg.getString());
        else
            throw new ProviderException(600, errMsg.getString());
    }

    /**
     * Without a parent that implements the listener, flags are silently dropped.
     */
    @Override
    public void onFlags(int flags, int companion, boolean[] rights) {
        if (parentListener != null)
            parentListener.onFlags(flags, companion, rights);
    }

    private Vector blobNames = new Vector();
    /**
     * Holds one ParseState per listed blob. All the indexed Blob* properties read it, with bounds
     * checks.
     */
    private Vector blobItems = new Vector();
    /**
     * Holds BlobBlockListEntry items added through addBlockId. Its size also numbers the next
     * piecewise-upload block.
     */
    private Vector blockList = new Vector();
    private Vector listEntries = new Vector();
    private Vector queuedBlocks = new Vector();
    /**
     * Holds BlobPageRange items, which the PageRangeCleared property reads by index.
     */
    private Vector pageRanges = new Vector();
    /**
     * Holds HttpNameValuePair items that applyMetadata adds to the query string on each request.
     */
    private Vector metadata = new Vector();
    /**
     * This account key, together with accountName, is given to the signer for shared-key
     * signatures. When it is empty, executeRequest may refresh the bearer token instead.
     */
    private PacketBuffer accountKey = new PacketBuffer();
    /**
     * The account name is the first label of the host in appendBlobUrl, which refuses to build a
     * URL while it is empty.
     */
    private PacketBuffer accountName = new PacketBuffer();
    private PacketBuffer apiVersion = new PacketBuffer();
    private long appendedBlockCount;
    private boolean autoAddBlocks;
    private ByteStringBuilder blobContent = new ByteStringBuilder();
    private PacketBuffer blobSource = new PacketBuffer();
    private PacketBuffer previousSnapshotSource = new PacketBuffer();
    private PacketBuffer blockListSeparator = new PacketBuffer();
    private PacketBuffer container = new PacketBuffer();
    private PacketBuffer sourcePath = new PacketBuffer();
    private PacketBuffer copyId = new PacketBuffer();
    private PacketBuffer copyProgress = new PacketBuffer();
    private PacketBuffer copySourceUrl = new PacketBuffer();
    private PacketBuffer copySourceRange = new PacketBuffer();
    private PacketBuffer copyStatus = new PacketBuffer();
    private PacketBuffer copyStatusDesc = new PacketBuffer();
    private boolean encodeBlockIds;
    private PacketBuffer endpointHost = new PacketBuffer();
    private PacketBuffer etag = new PacketBuffer();
    private PacketBuffer ifMatch = new PacketBuffer();
    private boolean includeSnapshots;
    private boolean includeSoftDeleted;
    private boolean includeSystemContainers;
    private boolean includeUncommittedBlobs;
    private int leaseBreakPeriod;
    private PacketBuffer leaseId = new PacketBuffer();
    private boolean includeMetadata;
    private int maxResults;
    private PacketBuffer dateFormat = new PacketBuffer();
    private PacketBuffer blobPrefix = new PacketBuffer();
    /**
     * PrefixCount and Prefix read from this list. resetState empties it.
     */
    private StringList prefixes = new StringList();
    private PacketBuffer previousSnapshot = new PacketBuffer();
    private boolean sendMetadata;
    private boolean sendMetadataOnCopy;
    private boolean sendMetadataOnPutBlockList;
    private boolean sendMetadataOnSnapshot;
    private PacketBuffer sharedAccessSignature = new PacketBuffer();
    private long simpleUploadLimit;
    private PacketBuffer deleteSource = new PacketBuffer();
    private boolean storePrefixList;
    /**
     * This override text is returned by getAuthorization and, when non-empty, takes precedence
     * over every other authorization source.
     */
    private PacketBuffer bodyOverride = new PacketBuffer();
    /**
     * Holds the user's raw extra header text. parseResponseHeaders turns it into request headers
     * on each request.
     */
    private PacketBuffer responseHeaderText = new PacketBuffer();
    private boolean useHttps;
    private boolean deletePermanently;
    /**
     * This stays null unless the constructor's parent implements the listener interface.
     */
    private BlobContainerClientListener parentListener = null;
    private SharedKeySigner signer;
    private AuthHelper propertyDelegate;
    private PacketBuffer blobPath = new PacketBuffer();
    /** The ID of the last block put (as sent: Base64 when EncodeBlockIds). */
    private PacketBuffer lastBlockId = new PacketBuffer();
    /** Set at the end of the constructor; from then on resetState configures the auth helper again. */
    private boolean reinitializeAuth = false;
    // Reset with the other defaults; nothing reads these yet.
    private long maxBufferSize;
    private boolean verifyResponses;

    /** The ID of the next block of a piecewise upload: its index in the block list, zero-padded (equal lengths, as the service wants). */
    private void nextBlockId(PacketBuffer block) {
        // An id built from a block list with 12 entries is "00000012". Ids stay eight digits long
        // up to 99,999,999 entries.
        block.format("%08d", blockList.size());
    }
}
