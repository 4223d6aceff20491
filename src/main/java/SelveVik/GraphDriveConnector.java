/*
 * Connects to a Graph drive REST service by sending requests and reading JSON replies through the
 * inherited JSON path parser. Settings live in buffer fields, which callers reach through typed
 * getters and setters or through the named settings dispatched by handleProperty. Every request
 * goes through executeRequest, which picks the authorization, has buildUrl make the full URL,
 * sends the request, and then clears the per-request mode flags. collectSubSites and
 * collectUserGroups follow nextLink pages by setting those flags before each follow-up request.
 * uploadChunk sends one ranged chunk to the upload URL without credentials and reads the next
 * offset from the reply.
 */
package SelveVik;

import java.util.Vector;

public class GraphDriveConnector extends JsonPathNode implements GraphDriveConnectorListener {
    private Vector itemQueue;
    /**
     * Each entry is an HttpNameValuePair that buildUrl adds to the query of every request that is
     * not a nextLink page.
     */
    private Vector defaultQueryParams;

    /**
     * Holds GraphDriveResource entries that getResource reads by index; resetState empties it.
     */
    private Vector resources;
    /**
     * Keeps the authorization value given to setAuthorization. While it is non-empty it takes
     * precedence over the OAuth bearer token in executeRequest.
     */
    private PacketBuffer content;
    private PacketBuffer sessionId;
    private PacketBuffer errorText;
    private PacketBuffer apiVersion;
    private PacketBuffer clientVersion;
    private PacketBuffer region;
    private PacketBuffer copyStatusUrl;
    private PacketBuffer copyToDrive;
    private PacketBuffer createLinkScope;
    private PacketBuffer locale;
    private PacketBuffer timeZone;
    private PacketBuffer endpointUrl;
    private PacketBuffer groupId;

    /**
     * The setter keeps this within 0 to 2; resetState sets it to 0.
     */
    private int listDrivesScope;
    /**
     * The setter accepts only -1 or 1 to 1000; resetState sets it to -1.
     */
    private int maxResults;
    private PacketBuffer fileNameFilter;
    private boolean listSharedResources;
    private PacketBuffer relativePath;
    private PacketBuffer uploadMetadata;
    private PacketBuffer uploadHashes;
    private boolean renameIfExists;
    private boolean getVersions;
    private ByteStringBuilder uploadStream;
    private PacketBuffer modifiedBy;
    /**
     * Absolute URL that uploadChunk sends each chunk to.
     */
    private PacketBuffer uploadUrl;
    private PacketBuffer chunkSize;
    private PacketBuffer siteId;
    private PacketBuffer clientCreatedTime;
    private PacketBuffer clientModifiedTime;
    private PacketBuffer uploadExpDate;
    private PacketBuffer userId;
    private PacketBuffer specialFolders;
    private PacketBuffer resourceVersions;
    private PacketBuffer deleteVersion;
    private PacketBuffer itemType;
    protected boolean isOpen;

    /**
     * Both lists are emptied together by resetState.
     */
    protected StringList pendingHeaders;
    protected StringList pendingValues;

    /**
     * Receives forwarded flag events; stays null unless the service object passed to the
     * constructor implements GraphDriveConnectorListener.
     */
    private GraphDriveConnectorListener listener = null;
    /**
     * Built with this connector. It supplies the bearer token when no explicit authorization is
     * set, and it answers the settings it recognizes in handleProperty.
     */
    private AuthHelper oauth;
    /** Set at the end of the constructor; from then on resetState restores the OAuth endpoints. */
    private boolean initialized = false;
    /**
     * When set, buildUrl URL-decodes the query pairs already in the URI before they are encoded
     * again.
     */
    private boolean rangeUpload;
    /**
     * When set, executeRequest sends the request with the base authorization blanked and restores
     * it afterwards.
     */
    private boolean sessionOpen;
    /**
     * When set, buildUrl takes the URI as an absolute URL and skips the endpoint and version
     * prefix.
     */
    private boolean absoluteNext;
    /**
     * When set, buildUrl returns the URI as it is, with no query parameters added, so a nextLink
     * keeps its own query.
     */
    private boolean pagingNext;
    private int status;


    public GraphDriveConnector(Object svc, Object obj) {
        super(svc, obj);
        // Every buffer must exist before resetState runs, because resetState calls clear or set on
        // each one and a null field would throw.
        content = new PacketBuffer();
        sessionId = new PacketBuffer();
        errorText = new PacketBuffer();
        apiVersion = new PacketBuffer();
        clientVersion = new PacketBuffer();
        region = new PacketBuffer();
        copyStatusUrl = new PacketBuffer();
        copyToDrive = new PacketBuffer();
        createLinkScope = new PacketBuffer();
        locale = new PacketBuffer();
        timeZone = new PacketBuffer();
        endpointUrl = new PacketBuffer();
        groupId = new PacketBuffer();
        fileNameFilter = new PacketBuffer();
        relativePath = new PacketBuffer();
        uploadMetadata = new PacketBuffer();
        uploadHashes = new PacketBuffer();
        uploadStream = new ByteStringBuilder();
        modifiedBy = new PacketBuffer();
        uploadUrl = new PacketBuffer();
        chunkSize = new PacketBuffer();
        siteId = new PacketBuffer();
        clientCreatedTime = new PacketBuffer();
        clientModifiedTime = new PacketBuffer();
        uploadExpDate = new PacketBuffer();
        userId = new PacketBuffer();
        specialFolders = new PacketBuffer();
        resourceVersions = new PacketBuffer();
        deleteVersion = new PacketBuffer();
        itemType = new PacketBuffer();
        pendingHeaders = new StringList();
        pendingValues = new StringList();

        if (svc instanceof GraphDriveConnectorListener) {
            listener = (GraphDriveConnectorListener) svc;
        }

        itemQueue = new Vector();
        defaultQueryParams = new Vector();
        resources = new Vector();
        oauth = new AuthHelper(null, obj, this);
        // Set here because initialized is still false during the first resetState call, which
        // therefore skips this step.
        oauth.setEndpoints("https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                "https://login.microsoftonline.com/common/oauth2/v2.0/token", "");
        // Applies the default values, such as the JSON content type, a client version of "0.0",
        // the "anonymous" link scope and the default endpoint.
        resetState();
        initialized = true;
    }


    private void resetState() { // called at startup and by reset() method
        rangeUpload = absoluteNext = pagingNext = false;
        sessionOpen = false;
        status = -1;
        listDrivesScope = 0;
        listSharedResources = false;
        maxResults = -1;
        renameIfExists = false;
        getVersions = false;
        isOpen = false;
        setContentType("application/json");
        setHttpVersion(1);
        sessionId.clear();
        errorText.clear();
        apiVersion.clear();
        clientVersion.set("0.0");
        region.clear();
        copyStatusUrl.clear();
        copyToDrive.clear();
        createLinkScope.set("anonymous");
        locale.clear();
        itemQueue.clear();
        timeZone.clear();
        endpointUrl.set("https://graph.microsoft.com");
        groupId.clear();
        queryParams.clear();
        fileNameFilter.clear();
        relativePath.clear();
        uploadMetadata.clear();
        uploadHashes.clear();
        resources.clear();
        uploadStream.clear();
        modifiedBy.clear();
        uploadUrl.clear();
        chunkSize.clear();
        siteId.clear();
        clientCreatedTime.clear();
        clientModifiedTime.clear();
        uploadExpDate.clear();
        content.clear();
        resourceVersions.clear();
        deleteVersion.clear();
        pendingHeaders.clear();
        pendingValues.clear();
        // Only on later calls through reset, so that OAuth endpoints changed through settings go
        // back to their defaults.
        if (initialized) {
            oauth.setEndpoints("https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                    "https://login.microsoftonline.com/common/oauth2/v2.0/token", "");
        }
    }

    @Override
    public void setAuthorization(String outdata) {
        // The copy in content lets getAuthorization return the caller's value even while
        // executeRequest puts a bearer token or a blank value into the base class.
        content.set(outdata);
        super.setAuthorization(outdata);
    }

    @Override
    public String getAuthorization() {
        return content.get();
    }

    public String getCreateLinkScope() {
        return createLinkScope.get();
    }


    /**
     * The value is compared after lowercasing, so "Organization" is accepted and stored as
     * "organization". Any other value throws code 202 and leaves the current scope unchanged.
     */
    public void setCreateLinkScope(String value) {
        PacketBuffer buf = new PacketBuffer();
        buf.set(value);
        buf.toLowerCase();
        if (buf.isEqual("anonymous") || buf.isEqual("organization")) {
            createLinkScope.set(buf.get());
        } else {
            throw new ProtocolException(202,
                    "CreateLinkScope must be set to \"anonymous\" or \"organization\".");
        }
    }

    public String getEndpoint() {
        return endpointUrl.get();
    }

    public void setEndpoint(String value) {
        // remove trailing slash
        endpointUrl.set(value);
        endpointUrl.trim();
        // A blank or whitespace-only value falls back to the default endpoint.
        if (endpointUrl.length() == 0) {
            endpointUrl.set("https://graph.microsoft.com");
        } else {
            if (endpointUrl.endsWith("/")) {
                endpointUrl.crop(0, endpointUrl.length() - 1);
            }
        }
    }

    public int getListDrivesScope() {
        return listDrivesScope;
    }

    public void setListDrivesScope(int value) {
        // An out-of-range value throws code 202 before the field is written, so the old value
        // stays.
        if (value < 0 || value > 2) {
            throw new ProtocolException(202,
                    "ListDrivesScope must be set to 0, 1, or 2.");
        }
        listDrivesScope = value;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int value) {
        // For example, 0, -5 and 1001 all throw code 202, while -1, 1 and 1000 are stored.
        if ((value != -1 && value < 1) || value > 1000) {
            throw new ProtocolException(202,
                    "Valid values for MaxResults are -1 or 1-1000 (inclusive).");
        }
        maxResults = value;
    }


    @Override
    public void setRange(String val) {
        // Writes straight into the inherited range buffer with no validation.
        range.set(val);
    }


    public boolean isRenameIfExists() {
        return renameIfExists;
    }

    public void setRenameIfExists(boolean value) {
        renameIfExists = value;
    }

    @Override
    public void reset() {
        // Base defaults are applied first, so the content type and HTTP version that resetState
        // sets are the ones that last.
        super.reset();
        resetState();
    }

    /* Cell flag writer interface */
    @Override
    public void writeFlags(final int event, final int status, final boolean[] flags) {
        if (listener != null) {
            listener.onFlags(event, status, flags);
        }
    }



    @Override
    protected String handleProperty(ConfigSetting attr) throws ProtocolException {
        if (attr.matchesName("ClientCreatedTime")) {
            if (attr.isBare()) {
                return clientCreatedTime.get();
            }
            clientCreatedTime.set(attr.getValue());
            return "";
        }

        if (attr.matchesName("ClientModifiedTime")) {
            if (attr.isBare()) {
                return clientModifiedTime.get();
            }
            clientModifiedTime.set(attr.getValue());
            return "";
        }

        if (attr.matchesName("CopyStatusUrl")) {
            if (attr.isBare()) {
                return copyStatusUrl.get();
            }
            copyStatusUrl.set(attr.getValue());
            return "";
        }

        if (attr.matchesName("CopyToDrive")) {
            if (attr.isBare()) {
                return copyToDrive.get();
            }
            copyToDrive.set(attr.getValue());
            return "";
        }

        // Alias that reads and writes the same field as CopyToDrive.
        if (attr.matchesName("CopyToDocumentLibrary")) {
            if (attr.isBare()) {
                return copyToDrive.get();
            }
            copyToDrive.set(attr.getValue());
            return "";
        }

        if (attr.matchesName("CreateLinkScope")) {
            if (attr.isBare()) {
                return getCreateLinkScope();
            }
            setCreateLinkScope(attr.getValue());
            return "";
        }

        // Endpoint and URL are two names for one setting, and both go through setEndpoint's
        // normalization.
        if (attr.matchesName("Endpoint") || attr.matchesName("URL")) {
            if (attr.isBare()) {
                return getEndpoint();
            }
            setEndpoint(attr.getValue());
            return "";
        }

        if (attr.matchesName("GroupId")) {
            if (attr.isBare()) {
                return groupId.get();
            }
            groupId.set(attr.getValue());
            return "";
        }

        if (attr.matchesName("ListDrivesScope")) {
            if (attr.isBare()) {
                // The number is returned as a decimal string, for example "2".
                return "" + getListDrivesScope();
            }
            setListDrivesScope(attr.getInt());
            return "";
        }

        if (attr.matchesName("ListSharedResources")) {
            if (attr.isBare()) {
                return listSharedResources ? "True" : "False";
            }
            listSharedResources = attr.getBoolean();
            return "";
        }

        if (attr.matchesName("MaxResults")) {
            if (attr.isBare()) {
                return "" + getMaxResults();
            }
            setMaxResults(attr.getInt());
            return "";
        }

        if (attr.matchesName("RelativePath")) {
            if (attr.isBare()) {
                return relativePath.get();
            }
            relativePath.set(attr.getValue());
            return "";
        }

        if (attr.matchesName("RenameIfExists")) {
            if (attr.isBare()) {
                return isRenameIfExists() ? "True" : "False";
            }
            setRenameIfExists(attr.getBoolean());
            return "";
        }

        if (attr.matchesName("ResourceClientCreatedTime") && attr.isBare()) {
            int idx = attr.getIndex();
            // The index is checked against the resource list here, because getResource does no
            // check of its own.
            if (idx < 0 || idx >= getResourceCount()) {
                throw new ProtocolException(605, "Invalid index.");
            }
            return getResource(idx).getClientCreatedTime();
        }

        if (attr.matchesName("ResourceClientModifiedTime") && attr.isBare()) {
            int idx = attr.getIndex();
            if (idx < 0 || idx >= getResourceCount()) {
                throw new ProtocolException(605, "Invalid index.");
            }
            return getResource(idx).getClientModifiedTime();
        }

        if (attr.matchesName("SiteId")) {
            if (attr.isBare()) {
                return siteId.get();
            }
            siteId.set(attr.getValue());
            return "";
        }

        // Reading this setting sends one or more network requests rather than returning a stored
        // value.
        if (attr.matchesName("SubSites") && attr.isBare()) {
            PacketBuffer buf = new PacketBuffer();
            collectSubSites(buf);
            return buf.get();
        }

        if (attr.matchesName("UploadExpDate")) {
            if (attr.isBare()) {
                return uploadExpDate.get();
            }
            uploadExpDate.set(attr.getValue());
            return "";
        }

        // Like SubSites, this sends requests and returns group ids joined by ";".
        if (attr.matchesName("UsersGroups") && attr.isBare()) {
            PacketBuffer buf = new PacketBuffer();
            collectUserGroups(buf);
            return buf.get();
        }

        if (attr.matchesName("Range")) {
            if (attr.isBare()) {
                return range.get();
            }
            range.set(attr.getValueString());
            return "";
        }

        if (attr.matchesName("UserId")) {
            if (attr.isBare()) {
                return userId.get();
            }
            userId.set(attr.getValueString());
            return "";
        }

        if (attr.matchesName("SpecialFolders")) {
            if (attr.isBare()) {
                return specialFolders.get();
            }
            specialFolders.set(attr.getValueString());
            return "";
        }

        if (attr.matchesName("GetVersions")) {
            if (attr.isBare()) {
                return getVersions ? "True" : "False";
            }
            getVersions = attr.getBoolean();
            return "";
        }

        // Read-only: assigning to it falls through to the handlers below.
        if (attr.matchesName("ResourceVersions") && attr.isBare()) {
            return resourceVersions.get();
        }

        if (attr.matchesName("DeleteVersion")) {
            if (attr.isBare()) {
                return deleteVersion.get();
            }
            deleteVersion.set(attr.getValueString());
            return "";
        }

        // The connector's own names are tested first, so they take precedence over any matching
        // OAuth setting.
        if (oauth != null && oauth.handlesProperty(attr)) {
            return oauth.handleProperty(attr);
        }

        if (attr.matchesName("LogLevel")) {
            if (attr.isBare()) {
                return super.handleProperty(attr);
            }
            // A valued LogLevel goes to the OAuth helper and to the base class, so both use the
            // same level.
            oauth.handleProperty(attr);
            return super.handleProperty(attr);
        }

        return super.handleProperty(attr);
    }

    protected int getResourceCount() {
        return resources.size();
    }

    protected GraphDriveResource getResource(int idx) {
        return (GraphDriveResource) resources.get(idx);
    }

    private void collectSubSites(PacketBuffer sbld) {
        PacketBuffer scratchPath = new PacketBuffer();
        StringList buf = new StringList();

        scratchPath.set("/sites");
        if (siteId.length() > 0) {
            scratchPath.appendFormat("/%s/sites", new Object[]{siteId.get()});
        } else {
            addQueryParam("search", "");
        }
        addQueryParam("$select", "id");
        sendRequest(scratchPath.get(), 1, ""); // results are JSON
        setPathSuffix("/json/value");
        int nodeCount = getChildCount();
        // The loop ends when a page has no entries or has no nextLink.
        while (nodeCount > 0) {
            for (int i = 1; i <= nodeCount; i++) {
                appendIndexedPath("/json/value", i, "/id");
                buf.add(getText());
            }
            if (!matchPath("/json/@odata.nextLink", scratchPath)) {
                nodeCount = 0;
            } else {
                // The nextLink is an absolute URL with its own query, so the endpoint prefix and
                // the query rebuild are both skipped.
                pagingNext = true;
                absoluteNext = true;
                sendRequest(scratchPath.get(), 1, ""); // results are JSON
                nodeCount = getChildCount();
            }
        }

        join(buf, ";", sbld);
    }


    private void collectUserGroups(PacketBuffer sbld) {
        PacketBuffer scratchPath = new PacketBuffer();
        StringList buf = new StringList();

        if (userId.length() > 0) {
            scratchPath.format("/users/%s/memberOf", new Object[]{userId.get()});
        } else {
            scratchPath.set("/me/memberOf");
        }
        addQueryParam("$select", "id");
        sendRequest(scratchPath.get(), 1, ""); // results are JSON
        setPathSuffix("/json/value");
        int nodeCount = getChildCount();
        while (nodeCount > 0) {
            for (int i = 1; i <= nodeCount; i++) {
                appendIndexedPath("/json/value", i, "/@odata.type");
                if (compareText("#microsoft.graph.group", getText()) == 0) {
                    appendIndexedPath("/json/value", i, "/id");
                    buf.add(getText());
                }
            }
            if (!matchPath("/json/@odata.nextLink", scratchPath)) {
                nodeCount = 0;
            } else {
                pagingNext = true;
                absoluteNext = true;
                sendRequest(scratchPath.get(), 1, ""); // results are JSON
                nodeCount = getChildCount();
            }
        }

        join(buf, ";", sbld);
    }


    /**
     * Stores the session expiry and moves uploadOffset to the start of the first expected range.
     */
    private void parseUploadResponse() {
        PacketBuffer buf = new PacketBuffer();

        json.selectPath("/json/expirationDateTime");
        uploadExpDate.set(json.getValue());
        json.selectPath("/json/nextExpectedRanges/[1]");
        buf.set(json.getValue());
        // the next upload offset is the start of the first expected range
        int q = buf.indexOf('-');
        // For "26-" the dash is at index 2, so the offset becomes 26. A value with no dash, or one
        // starting with a dash, throws code 600.
        if (q > 0) {
            buf.crop(0, q);
            uploadOffset = buf.toLong();
        } else {
            throw new ProtocolException(600, "Could not parse upload response.");
        }
    }


    @Override
    protected void uploadChunk(ByteStringBuilder out, long bytesize) {
        // The upload URL is absolute, its query is already encoded, and it must not carry
        // credentials, so all three modes are switched on. executeRequest clears them again.
        rangeUpload = absoluteNext = sessionOpen = true;
        // For offset 0, a 10-byte chunk and a total of 100, this sends "bytes 0-9/100".
        sendContentRange(uploadOffset, uploadOffset + out.getLength() - 1, bytesize);

        executeRequest(uploadUrl.get(), 5, out.getBytes(), out.getLength(), true);
        // Moves the offset to the total size; a reply containing "202" then sets it back to the
        // next expected offset. After the last chunk, which gets no 202, the offset stays at the
        // total.
        uploadOffset = bytesize;

        PacketBuffer buf = new PacketBuffer();
        buf.set(getStatusLine());
        if (buf.contains("202")) {
            parseUploadResponse();
        }
    }

    /**
     * Builds a single Content-Range header line ending in CRLF and passes it as the extra headers.
     */
    private void sendContentRange(long from, long to, long total) {
        PacketBuffer buf = new PacketBuffer();
        buf.append("Content-Range: bytes ");
        buf.appendLong(from);
        buf.appendChar('-');
        buf.appendLong(to);
        buf.appendChar('/');
        buf.appendLong(total);
        buf.append("\r\n");
        setExtraHeaders(buf.get());
    }


    private void buildUrl(String uri, PacketBuffer sbld) {
        // A relative URI gets the endpoint and "/v1.0" in front of it; an absolute one is used as
        // it is.
        if (!absoluteNext) {
            sbld.set(endpointUrl.get());
            sbld.append("/v1.0");
        }
        sbld.append(uri);
        sbld.trimEnd();
        if (pagingNext) {
            return;
        }

        // The default parameters go into queryParams before the URI's own pairs are added.
        for (int i = 0; i < defaultQueryParams.size(); i++) {
            HttpNameValuePair p = (HttpNameValuePair) defaultQueryParams.get(i);
            addQueryParam(p.getName(), p.getValue());
        }

        // The query already in the URI is cut off and its pairs are re-added through
        // addQueryParam, so the loop at the end encodes every parameter in one uniform way.
        int q = sbld.indexOf('?');
        if (q > -1) {
            StringList pairs = new StringList();
            // Break existing query into pairs
            split(sbld.substringFrom(q + 1), "&", pairs);
            sbld.crop(0, q);

            // Re-add each pair as a query parameter
            PacketBuffer n = new PacketBuffer();
            PacketBuffer v = new PacketBuffer();
            for (int i = 0; i < pairs.size(); i++) {
                n.set(pairs.get(i));
                q = n.indexOf('=');
                // "a=" and "flag" both keep the name and get an empty value. A pair such as "=x",
                // with a value but no name, is skipped.
                if (q < 0 || q >= n.length() - 1) { // no value assigned
                    v.clear();
                    if (q > 0) n.crop(0, q);
                } else {
                    if (q <= 0) {
                        continue;
                    }
                    v.set(n.substringFrom(q + 1));
                    n.crop(0, q);
                }
                // The upload URL's query arrives encoded, so it is decoded here to avoid encoding
                // it twice below. A value that still looks encoded is decoded once more.
                if (rangeUpload) {
                    n.urlDecode();
                    v.urlDecode();
                    if (StringUtil.isUrlEncoded(v.get())) {
                        v.urlDecode();
                    }
                }
                addQueryParam(n.get(), v.get());
            }
        }

        // The first parameter is preceded by '?' and each later one by '&'. Names and values are
        // URL-encoded.
        for (int i = 0; i < queryParams.size(); i++) {
            HttpNameValuePair obj = (HttpNameValuePair)queryParams.get(i);
            sbld.appendChar(i > 0 ? '&' : '?');
            sbld.appendUrlEncoded(obj.getName());
            sbld.appendChar('=');
            sbld.appendUrlEncoded(obj.getValue());
        }
    }

    private boolean hasQueryParam(String uri, String param) {
        boolean res = false;

        PacketBuffer name = new PacketBuffer();
        PacketBuffer qry = new PacketBuffer();
        qry.set(uri);
        int q = qry.find("?");
        if (q < 0) {
            return res;
        }
        qry.removeFirst(q+1);
        while(qry.length() > 0) {
            q = qry.find("=");
            // A segment with no '=' after it, or one that starts with '=', stops the scan, and the
            // result is false.
            if (q <= 0) {
                break;
            }
            name.set(qry.get().substring(0, q));
            name.trimEnd();
            if (name.get().equals(param)) {
                res = true;
                break;
            }
            q = qry.find("&");
            if (q < 0) {
                qry.clear();
            }   else {
                qry.removeFirst(q+1);
            }
        }

        return res;
    }

    @Override
    protected void executeRequest(String mthd, int reqVerb, byte[] bytes, int count, boolean dataInputOk) {
        // A negative count means the whole array is sent.
        if (count < 0) {
            count = bytes.length;
        }
        // While an upload session is active, the request carries no authorization
        if (!sessionOpen && content.length() > 0 && super.getAuthorization().length() == 0) {
            super.setAuthorization(content.get());
        }
        // The OAuth token is used only when no explicit authorization is set. An expired token is
        // renewed first through authorize(false).
        if (oauth.isReady() && !sessionOpen && content.length() == 0) {
            if (oauth.isExpired()) {
                oauth.authorize(false);
            }
            super.setAuthorization(oauth.getBearerToken());
        }

        PacketBuffer fullUri;
        PacketBuffer altContent;

        fullUri = new PacketBuffer();
        altContent = new PacketBuffer();

        try {
            if (sessionOpen) {
                // The current authorization is saved so that the finally block can put it back
                // once the request has gone out without it.
                altContent.set(super.getAuthorization());
                super.setAuthorization("");
            }
            buildUrl(mthd, fullUri);
            setUrl(fullUri.get());
            setRequestBody(bytes, 0, count);

            doRequest(reqVerb, dataInputOk);
        } finally {
            if (altContent.length() > 0) {
                super.setAuthorization(altContent.get());
            }
            if (!keepAlive) {
                disconnect();
            }
            finishRequest();
            resetRequestState();
        }
    }


    @Override
    protected void resetRequestState() {
        pagingNext = absoluteNext = sessionOpen = rangeUpload = false;
        super.resetRequestState();
    }

    @Override
    protected void handleErrorResponse(PacketBuffer content) {
        PacketBuffer msg = new PacketBuffer();

        resetParser();
        try {
            json.load(content.get());
            json.parse();
            msg.set("Server Error");

            if (hasPath("/json/error/code")) {
                msg.appendFormat(" [%s]: ", new Object[]{getText()});
            } else {
                msg.append(": ");
            }
            json.selectPath("/json/error/message");
            msg.append(json.getValue());
        } catch (Exception ex) {
            // This fixed text contains none of the markers tested below, so a body that cannot be
            // parsed always gives code 600.
            msg.set("Unable to parse the response error from the received data.");
        }
        if (msg.contains("accessDenied") ||
                msg.contains("unauthenticated") ||
                msg.contains("Unauthorized")) {
            throw new ProtocolException(603, msg.get());
        }
        throw new ProtocolException(600, msg.get());
    }

    @Override
    public void onRedirect(String newMtd, boolean[] wasRedirected) {
        // Clears only the base class's value. The explicit value in content is kept, and the next
        // executeRequest copies it back because the base value is then empty.
        if (hasQueryParam(newMtd, "tempauth")) {
            // Don't send credentials along to temporary storage URLs
            super.setAuthorization("");
        }
        super.onRedirect(newMtd, wasRedirected);
    }

}
