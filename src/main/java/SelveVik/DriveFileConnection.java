/*
 * Configures and sends REST requests to the Google Drive API. It layers OAuth bearer tokens,
 * merged "q" search criteria and resumable chunked uploads over the JSON request node it extends.
 * Settings come in through getProperty or the typed setters and live in fields that initDefaults
 * restores at construction and on every reset. All requests go out through sendRequest, which
 * attaches a bearer token unless the caller set a page token, builds the URL from hostUrl, the
 * resource id and the query parameters, executes it, and then always clears connection and upload
 * state. writeChunk sends upload chunks through the same path and recovers from a 308 reply by
 * reading the Range header, while adjustExportMime derives export MIME types and file extensions
 * from the per-format export settings.
 */
package SelveVik;

import java.util.Vector;

public class DriveFileConnection extends JsonPathNode implements FlagListener
{
    private SessionState2 authState = new SessionState2();
    private Vector fileIds = new Vector();
    private Vector parentIds = new Vector();
    private Vector excludedIds = new Vector();
    private Vector extraQueries = new Vector();
    /**
     * Holds DriveItem entries; the IconLink, NormalizedFileName and ResourceKey getters in
     * getProperty read it by index and reject any index outside 0..size()-1 with error 605.
     */
    private Vector resourceList = new Vector();
    private Vector ignoredFields = new Vector();
    /**
     * Value given by the caller through setPageToken; while it is non-empty, sendRequest leaves
     * the OAuth helper alone and does not replace the value the base class holds.
     */
    private TextBuffer pageToken = new TextBuffer();
    private TextBuffer fileFilter = new TextBuffer();
    private TextBuffer orderBy = new TextBuffer();
    private TextBuffer docsExportFormat = new TextBuffer();
    private TextBuffer drawingsExportFormat = new TextBuffer();
    private TextBuffer sheetsExportFormat = new TextBuffer();
    private TextBuffer slidesExportFormat = new TextBuffer();
    private boolean includeFolderProperties;
    private boolean includeItemsFromAllDrives;
    private int listResourcesMode;
    private int listResourcesScope;
    private int maxPermissionResults;
    private int maxResults;
    private int resumeOffset;
    private int maxSharedDriveResults;
    private TextBuffer trashedFilter = new TextBuffer();
    private TextBuffer responseHeaders = new TextBuffer();
    private ByteStringBuilder uploadSource = new ByteStringBuilder();
    private TextBuffer sortOrder = new TextBuffer();
    private TextBuffer downloadUrl = new TextBuffer();
    private TextBuffer uploadUrl = new TextBuffer();
    private boolean searchIncomplete;
    private TextBuffer sharedDriveId = new TextBuffer();
    private TextBuffer fileSpaces = new TextBuffer();
    private boolean transferOwnership;
    private boolean useDomainAdminAccess;
    private TextBuffer requestedFields = new TextBuffer();
    private TextBuffer clientCreatedTime = new TextBuffer();
    private TextBuffer clientModifiedTime = new TextBuffer();
    private TextBuffer revisionId = new TextBuffer();
    private TextBuffer updateResourceFields = new TextBuffer();
    private TextBuffer defaultResourceFields = new TextBuffer();
    /**
     * Receives the onFlags calls this connection gets; it stays null when the owner passed to the
     * constructor does not implement FlagListener.
     */
    private FlagListener progressListener = null;
    /**
     * Set once in the constructor before any property call; getProperty, the LogLevel branch and
     * sendRequest all call it directly.
     */
    private AuthHelper oauthClient;
    /** Set at the end of the constructor; from then on initDefaults restores the OAuth endpoints. */
    private boolean restoreAuth = false;
    /**
     * Base address that buildUrl puts in front of the resource id for every request except upload
     * chunks; HostName and URL both read and write it.
     */
    private TextBuffer hostUrl = new TextBuffer();
    /**
     * True only while writeChunk is sending; it makes buildUrl use the resource id as the complete
     * URL instead of prefixing hostUrl.
     */
    private boolean inUpload;
    /**
     * When true, resetUploadState keeps both inUpload and the base upload state; every path shown
     * here leaves it false.
     */
    private boolean suppressReset;

    /**
     * Create a new connection.
     */
    public DriveFileConnection(Object owner, Object manager)
    {
        super(owner, manager);
        // Only an owner that implements FlagListener gets progress callbacks; any other owner
        // leaves progressListener null, and onFlags then drops the flags.
        if (owner instanceof FlagListener)
        {
            progressListener = (FlagListener)owner;
        }
        // Built before initDefaults runs, because initDefaults, getProperty and sendRequest all
        // call it.
        oauthClient = new AuthHelper(null, manager, this);
        oauthClient.setEndpoints(
            "https://accounts.google.com/o/oauth2/auth",
            "https://accounts.google.com/o/oauth2/token",
            "https://www.googleapis.com/auth/drive");
        // initDefaults applies the same mode and the same three endpoints again; the two places
        // must change together.
        oauthClient.getSettings().setOfflineAccessMode(1);
        // restoreAuth is still false here, so initDefaults resets the fields without configuring
        // the helper a second time.
        initDefaults();
        // From here on, every reset() call reapplies the OAuth endpoints through initDefaults.
        restoreAuth = true;
    }

    /**
     * Initialize the settings.
     */
    private void initDefaults()
    {
        inUpload = false;
        includeFolderProperties = false;
        includeItemsFromAllDrives = true;
        listResourcesMode = 0;
        listResourcesScope = 0;
        // Each of the three limits starts at -1, the one value outside the 1..N ranges that the
        // matching setter also accepts.
        maxPermissionResults = -1;
        maxResults = -1;
        maxSharedDriveResults = -1;
        searchIncomplete = false;
        suppressReset = false;
        transferOwnership = false;
        useDomainAdminAccess = false;
        resumeOffset = -1;

        // JSON is the default body type; reset restores it even after a request set another type.
        setContentType("application/json");
        
        authState.reset();
        fileIds.clear();
        parentIds.clear();
        fileFilter.clear();
        orderBy.clear();
        // Default export formats are docx, png, xlsx and pptx; adjustExportMime resolves each by
        // table lookup, and a custom value can be written as "ext,mime".
        docsExportFormat.set(DOCS_EXPORT_EXT);
        drawingsExportFormat.set(DRAWINGS_EXPORT_EXT);
        sheetsExportFormat.set(SHEETS_EXPORT_EXT);
        slidesExportFormat.set(SLIDES_EXPORT_EXT);
        // buildUrl removes at most one trailing slash from this value before appending the
        // resource id.
        hostUrl.set(X_MEDIA_TYPE);
        trashedFilter.clear();
        excludedIds.clear();
        responseHeaders.clear();
        extraQueries.clear();
        resourceList.clear();
        uploadSource.clear();
        sortOrder.clear();
        // The "default" marker is what IncludeAllFields stores when set to false; IncludeAllFields
        // reads back True only when the value is exactly "*".
        requestedFields.set(X_MARKER);
        uploadUrl.clear();
        sharedDriveId.clear();
        ignoredFields.clear();
        fileSpaces.clear();
        clientCreatedTime.clear();
        clientModifiedTime.clear();
        downloadUrl.clear();
        revisionId.clear();
        pageToken.clear();
        updateResourceFields.clear();

        // Field list for file listing: per-file metadata plus nextPageToken and incompleteSearch
        // for paging.
        defaultResourceFields.set(
            "files(copyRequiresWriterPermission,createdTime," +
            "description,fullFileExtension,iconLink,id,md5Checksum," +
            "mimeType,modifiedTime,name,originalFilename," +
            "owners(displayName,emailAddress),parents,driveId," +
            "resourceKey,size,starred,trashed,viewedByMe," +
            "webViewLink),nextPageToken,incompleteSearch");

        // Restore the OAuth endpoints.
        if (restoreAuth)
        {
            // Runs only on resets after construction, so the helper ends every reset with the same
            // endpoints and offline mode the constructor gave it.
            oauthClient.setEndpoints(
                "https://accounts.google.com/o/oauth2/auth",
                "https://accounts.google.com/o/oauth2/token",
                "https://www.googleapis.com/auth/drive");
            oauthClient.getSettings().setOfflineAccessMode(1);
        }
    }

    /**
     * Save the page token.
     * 
     * @param value the page token.
     */
    @Override
    public void setPageToken(String value)
    {
        // Stored in both places: the local copy is what getPageToken returns, and a non-empty
        // local copy stops sendRequest from putting a bearer token into the base class.
        pageToken.set(value);
        super.setPageToken(value);
    }

    /**
     * Get the page token.
     * 
     * @return The page token.
     */
    @Override
    public String getPageToken()
    {
        // Returns only the caller-set value and never the bearer token that sendRequest passes to
        // the base class.
        return pageToken.get();
    }

    /**
     * Get the ListResourcesMode property.
     *
     * @return The ListResourcesMode.
     */
    public int getListResourcesMode()
    {
        return listResourcesMode;
    }

    /**
     * Set the ListResourcesMode property.
     *
     * @param mode The new ListResourcesMode.
     */
    public void setListResourcesMode(int mode)
    {
        // Accepts only 0, 1 or 2; for example, 3 or -1 throws error 202 and leaves the current
        // mode unchanged.
        if (mode < 0 || mode > 2)
        {
            throw new ProviderException(
                202,
                "ListResourcesMode must be set to 0, 1, or 2.");
        }
        listResourcesMode = mode;
    }

    /**
     * Get the ListResourcesScope property.
     *
     * @return The ListResourcesScope.
     */
    public int getListResourcesScope()
    {
        return listResourcesScope;
    }

    /**
     * Set the ListResourcesScope property.
     *
     * @param scope The new ListResourcesScope.
     */
    public void setListResourcesScope(int scope)
    {
        // Accepts only 0 through 3; any other value throws error 202 before the field changes.
        if (scope < 0 || scope > 3)
        {
            throw new ProviderException(
                202,
                "ListResourcesScope must be set to 0, 1, 2, or 3.");
        }
        listResourcesScope = scope;
    }

    /**
     * Get the MaxPermissionResults property.
     *
     * @return The MaxPermissionResults.
     */
    public int getMaxPermissionResults()
    {
        return maxPermissionResults;
    }

    /**
     * Set the MaxPermissionResults property.
     *
     * @param maxResultsValue The new MaxPermissionResults.
     */
    public void setMaxPermissionResults(int maxResultsValue)
    {
        // -1 passes, 0 fails the first test, 1 through 100 pass, and 101 fails the upper bound; a
        // rejected value leaves the old setting in place.
        if ((maxResultsValue != -1 && maxResultsValue < 1)
            || maxResultsValue > 100)
        {
            throw new ProviderException(202, 
            "Valid values for MaxPermissionResults are -1 or 1-100 (inclusive).");
        }
        maxPermissionResults = maxResultsValue;
    }

    /**
     * Get the MaxResults property.
     *
     * @return The MaxResults.
     */
    public int getMaxResults()
    {
        return maxResults;
    }

    /**
     * Set the MaxResults property.
     *
     * @param maxResultsValue The new MaxResults.
     */
    public void setMaxResults(int maxResultsValue)
    {
        // Same rule as MaxPermissionResults but with an upper bound of 1000, so 1000 passes and
        // 1001 throws.
        if ((maxResultsValue != -1 && maxResultsValue < 1)
            || maxResultsValue > 1000)
        {
            throw new ProviderException(202, 
            "Valid values for MaxResults are -1 or 1-1000 (inclusive).");
        }
        maxResults = maxResultsValue;
    }

    /**
     * Get the MaxSharedDriveResults property.
     *
     * @return The MaxSharedDriveResults.
     */
    public int getMaxSharedDriveResults()
    {
        return maxSharedDriveResults;
    }

    /**
     * Set the MaxSharedDriveResults property.
     *
     * @param maxResultsValue The new MaxSharedDriveResults.
     */
    public void setMaxSharedDriveResults(int maxResultsValue)
    {
        // Same range as MaxPermissionResults: -1 or 1 through 100.
        if ((maxResultsValue != -1 && maxResultsValue < 1)
            || maxResultsValue > 100)
        {
            throw new ProviderException(202, 
            "Valid values for MaxSharedDriveResults are -1 or 1-100 (inclusive).");
        }
        maxSharedDriveResults = maxResultsValue;
    }

    /**
     * Set the Range value.
     *
     * @param value The Range value.
     */
    @Override
    public void setRange(String value)
    {
        // Writes the inherited range buffer directly and does not call the base setter.
        range.set(value);
    }

    /**
     * Get the ShareDriveId property.
     * 
     * @return The ShareDriveId property.
     */
    public String getSharedDriveId()
    {
        return sharedDriveId.get();
    }

    /**
     * Set the ShareDriveId property.
     * 
     * @param value The SharedDriveId property.
     */
    public void setSharedDriveId(String value)
    {
        sharedDriveId.set(value);
    }

    /**
     * Reset the settings.
     */
    @Override
    public void reset()
    {
        // The base state is reset first, and then initDefaults restores this class's fields and
        // the OAuth endpoints.
        super.reset();
        //
        // Default properties.
        //
        initDefaults();
    }

    /**
     * Get or set a property.
     *
     * @param setting0 The property information.
     *
     * @return The property data.
     */
    @Override
    protected String getProperty(ConfigSetting setting0)
        throws ProviderException
    {
        // Checks names in order. A get returns from its branch; a set updates the field and falls
        // through to the final return of an empty string. Names not matched here go to the OAuth
        // helper and then to the base class.
        if (setting0.isNamed("ClientCreatedTime"))
        {
            if (setting0.isGet())
            {
                return clientCreatedTime.get();
            }
            clientCreatedTime.set(setting0.stringValue());
        }
        else if (setting0.isNamed("ClientModifiedTime"))
        {
            if (setting0.isGet()) return clientModifiedTime.get();
            clientModifiedTime.set(setting0.stringValue());
        }
        else if (setting0.isNamed("DocsExportFormat"))
        {
            if (setting0.isGet()) return docsExportFormat.get();
            docsExportFormat.set(setting0.stringValue());
        }
        else if (setting0.isNamed("DrawingsExportFormat"))
        {
            if (setting0.isGet()) return drawingsExportFormat.get();
            drawingsExportFormat.set(setting0.stringValue());
        }
        else if (setting0.isNamed("HostName")
            || setting0.isNamed("URL"))
        {
            if (setting0.isGet()) return hostUrl.get();
            hostUrl.set(setting0.stringValue());
        }
        else if (setting0.isNamed("IconLink")
            && setting0.isGet())
        {
            int innerIndex = setting0.index();
            //
            // Make sure this index exists. If not, throw an exception.
            //
            if (innerIndex < 0 || innerIndex >= resourceList.size())
            {
                throw new ProviderException(605, "Invalid index.");
            }
            DriveItem resource =
                (DriveItem)resourceList.get(innerIndex);
            return resource.getIconLink();
        }
        else if (setting0.isNamed("IncludeFolderProperties"))
        {
            if (setting0.isGet()) return includeFolderProperties ? "True" : "False";
            includeFolderProperties = setting0.booleanValue();
        }
        else if (setting0.isNamed("IncludeItemsFromAllDrives"))
        {
            if (setting0.isGet()) return includeItemsFromAllDrives ? "True" : "False";
            includeItemsFromAllDrives = setting0.booleanValue();
        }
        else if (setting0.isNamed("ListResourcesMode"))
        {
            // The typed setter runs, so an out-of-range value throws error 202 here as well.
            if (setting0.isGet()) return "" + getListResourcesMode();
            setListResourcesMode(setting0.intValue());
        }
        else if (setting0.isNamed("ListResourcesScope"))
        {
            if (setting0.isGet()) return "" + getListResourcesScope();
            setListResourcesScope(setting0.intValue());
        }
        else if (setting0.isNamed("MaxPermissionResults"))
        {
            if (setting0.isGet()) return "" + getMaxPermissionResults();
            setMaxPermissionResults(setting0.intValue());
        }
        else if (setting0.isNamed("MaxResults"))
        {
            if (setting0.isGet()) return "" + getMaxResults();
            setMaxResults(setting0.intValue());
        }
        else if (setting0.isNamed("MaxSharedDriveResults"))
        {
            if (setting0.isGet()) return "" + getMaxSharedDriveResults();
            setMaxSharedDriveResults(setting0.intValue());
        }
        else if (setting0.isNamed("NormalizedFileName")
            && setting0.isGet())
        {
            // The name is computed on each read and may throw error 202 when the export setting
            // for the item's type is not a known format.
            int innerIndex = setting0.index();
            //
            // Make sure this index exists. If not, throw an exception.
            //
            if (innerIndex < 0 || innerIndex >= resourceList.size())
            {
                throw new ProviderException(605, "Invalid index.");
            }
            DriveItem resource =
                (DriveItem)resourceList.get(innerIndex);
            TextBuffer fileName = new TextBuffer();
            normalizeFileName(resource, fileName);
            return fileName.get();
        }
        else if (setting0.isNamed("ResourceKey")
            && setting0.isGet())
        {
            int innerIndex = setting0.index();
            //
            // Make sure this index exists. If not, throw an exception.
            //
            if (innerIndex < 0 || innerIndex >= resourceList.size())
            {
                throw new ProviderException(605, "Invalid index.");
            }
            DriveItem resource =
                (DriveItem)resourceList.get(innerIndex);
            return resource.getResourceKey();
        }
        else if (setting0.isNamed("SearchIncomplete")
            && setting0.isGet())
        {
            // Boolean string concatenation yields lowercase "true" or "false", unlike the
            // "True"/"False" the other flags return.
            return "" + searchIncomplete;
        }
        else if (setting0.isNamed("SharedDriveId"))
        {
            if (setting0.isGet()) return getSharedDriveId();
            setSharedDriveId(setting0.stringValue());
        }
        else if (setting0.isNamed("SheetsExportFormat"))
        {
            if (setting0.isGet()) return sheetsExportFormat.get();
            sheetsExportFormat.set(setting0.stringValue());
        }
        else if (setting0.isNamed("SlidesExportFormat"))
        {
            if (setting0.isGet()) return slidesExportFormat.get();
            slidesExportFormat.set(setting0.stringValue());
        }
        else if (setting0.isNamed("TransferOwnership"))
        {
            if (setting0.isGet()) return transferOwnership ? "True" : "False";
            transferOwnership = setting0.booleanValue();
        }
        else if (setting0.isNamed("UseDomainAdminAccess"))
        {
            if (setting0.isGet())
            {
                return useDomainAdminAccess ? "True" : "False";
            }
            useDomainAdminAccess = setting0.booleanValue();
        }
        else if (setting0.isNamed("IncludeAllFields"))
        {
            if (setting0.isGet())
            {
                // Reports True only when requestedFields is exactly "*"; a custom RequestedFields
                // list reads back as False.
                return requestedFields.textEquals(X_STAR) ? "True" : "False";
            }
            // Setting IncludeAllFields replaces any custom RequestedFields list with either "*" or
            // the "default" marker.
            if (setting0.booleanValue())
            {
                requestedFields.set(X_STAR);
            }
            else
            {
                requestedFields.set(X_MARKER);
            }
        }
        else if (setting0.isNamed("RequestedFields"))
        {
            if (setting0.isGet())
            {
                return requestedFields.get();
            }
            requestedFields.set(setting0.stringValue());
        }
        else if (setting0.isNamed("RevisionId"))
        {
            if (setting0.isGet())
            {
                return revisionId.get();
            }
            revisionId.set(setting0.stringValue());
        }
        else if (setting0.isNamed("UpdateResourceFields"))
        {
            if (setting0.isGet()) return updateResourceFields.get();
            updateResourceFields.set(setting0.stringValue());
        }
        else if (oauthClient != null
            && oauthClient.handlesProperty(setting0))
        {
            return oauthClient.handleProperty(setting0);
        }
        else if (setting0.isNamed("LogLevel"))
        {
            if (setting0.isGet()) return super.getProperty(setting0);
            // A new LogLevel goes both to the helper and to the base class, and the base class
            // supplies the return value.
            oauthClient.handleProperty(setting0);
            return super.getProperty(setting0);
        }
        else if (setting0.isNamed("Range"))
        {
            if (setting0.isGet())
            {
                return range.get();
            }
            range.set(setting0.stringValue());
        }
        else
        {
        	// Names not known here or to the helper, including sets of the read-only names, are
        	// handled by the base class.
        	return super.getProperty(setting0);
        }
        return "";
    }

    /**
     * Transform the name to contain a file extension.
     * 
     * @param resource The inner resource.
     * @param result Receives the file name.
     */
    private void normalizeFileName(
        DriveItem resource, TextBuffer result)
    {
        TextBuffer mimeType = new TextBuffer();
        TextBuffer fileExt = new TextBuffer();
        // The item's name is returned unchanged when the name or the MIME type is empty, or when
        // adjustExportMime finds no export mapping for the type.
        result.set(resource.getName());
        mimeType.set(resource.getMimeType());
        if (result.length() > 0 && mimeType.length() > 0)
        {
            // For example, a spreadsheet named "Budget" with the default xlsx setting gets fileExt
            // ".xlsx" here.
            adjustExportMime(mimeType, fileExt);
            if (mimeType.length() > 0 && fileExt.length() > 0)
            {
                TextBuffer original1 = new TextBuffer();
                TextBuffer original2 = new TextBuffer();
                original1.appendBuffer(result);
                original2.appendBuffer(fileExt);
                original1.toLower();
                original2.toLower();
                // Lowercase copies make the suffix test case-insensitive: "Budget.XLSX" keeps its
                // name, while "Budget" becomes "Budget.xlsx".
                if (!original1.endsWith(original2.get()))
                {
                    result.append(fileExt.get());
                }
            }
        }
    }

    /**
     * Determine how many bytes have already been uploaded.
     *
     * @return 0 if the upload offset was updated, 600 otherwise.
     */
    private int resumeUploadOffset()
    {
        TextBuffer rangeHeader = new TextBuffer();
        TextBuffer status = new TextBuffer();
        // 600 is the result for every case except a parsed 308 reply, and writeChunk rethrows the
        // original exception when it gets that result.
        int resumeItemOffset = 600;
        status.set(getStatusLine());
        // The test requires a match after position 0, as in a status line such as "HTTP/1.1 308
        // ...".
        if (status.find("308") > 0)
        {
            rangeHeader.set(getHeader("Range"));
            if (rangeHeader.length() > 0)
            {
                // For the header "bytes=0-524287" the dash is at index 7, so removing 8 characters
                // leaves "524287". A dash at index 0 or no dash at all leaves the offset
                // unchanged.
                int separator = rangeHeader.find("-");
                if (separator > 0)
                {
                    rangeHeader.removeFirst(separator + 1);
                    uploadOffset = rangeHeader.toLong();
                    // The header names the last byte already received, so the next chunk starts
                    // one byte later: 524287 becomes 524288.
                    uploadOffset++;
                    return 0;
                }
            }
        }
        return resumeItemOffset;
    }

    /**
     * Adjust the export format to match Google's MIME and
     * file extension values.
     */
    private void adjustExportMime(TextBuffer mimeType, TextBuffer ext)
    {
        TextBuffer value = new TextBuffer();
        // Each Google-native type has its own export setting; types not listed at the end clear
        // both outputs, so callers add no extension.
        if (mimeType.textEquals("application/vnd.google-apps.document"))
        {
            value.set(docsExportFormat.get());
            // A leading dot is dropped, so ".docx" and "docx" give the same result.
            if (value.indexOf('.') == 0)
            {
                value.removeFirst(1);
            }
            // A custom setting "ext,mime" is split at the first comma. For example,
            // "pdf,application/pdf" sets the MIME type to "application/pdf" and keeps "pdf" as the
            // extension.
            int separator = value.indexOf(',');
            if (separator != -1)
            {
                mimeType.set(value.substring(separator + 1));
                value.slice(0, separator);
            }
            else if (compareIgnoreCase(value.get(), DOCS_DOCX) == 0)
            {
                mimeType.set(MIME_GOOGLE_DOCUMENT_DOCX);
            }
            else if (compareIgnoreCase(value.get(), DOCS_EPUB) == 0)
            {
                mimeType.set(MIME_GOOGLE_DOCUMENT_EPUB);
            }
            else if (compareIgnoreCase(value.get(), DOCS_HTM) == 0
                || compareIgnoreCase(value.get(), DOCS_HTML) == 0)
            {
                mimeType.set(MIME_GOOGLE_DOCUMENT_HTML);
            }
            else if (compareIgnoreCase(value.get(), DOCS_ODT) == 0)
            {
                mimeType.set(MIME_GOOGLE_DOCUMENT_ODT);
            }
            else if (compareIgnoreCase(value.get(), DOCS_PDF) == 0)
            {
                mimeType.set("application/pdf");
            }
            else if (compareIgnoreCase(value.get(), DOCS_RTF) == 0)
            {
                mimeType.set(MIME_GOOGLE_DOCUMENT_RTF);
            }
            else if (compareIgnoreCase(value.get(), DOCS_TXT) == 0)
            {
                mimeType.set("text/plain");
            }
            else if (compareIgnoreCase(value.get(), DOCS_ZIP) == 0)
            {
                mimeType.set("application/zip");
            }
            else
            {
                // An unrecognised Docs setting fails every export and every NormalizedFileName
                // read for documents until it is changed.
                throw new ProviderException(
                    202,
                    "Invalid value set for DocsExportFormat setting.");
            }
        }
        else if (mimeType.textEquals("application/vnd.google-apps.drawing"))
        {
            value.set(drawingsExportFormat.get());
            if (value.indexOf('.') == 0)
            {
                value.removeFirst(1);
            }
            int separator = value.indexOf(',');
            if (separator != -1)
            {
                mimeType.set(value.substring(separator + 1));
                value.slice(0, separator);
            }
            else if (compareIgnoreCase(value.get(), DRAWINGS_JPG) == 0
                || compareIgnoreCase(value.get(), DRAWINGS_JPEG) == 0)
            {
                mimeType.set(GD_MIME_JPEG);
            }
            else if (compareIgnoreCase(value.get(), DRAWINGS_PDF) == 0)
            {
                mimeType.set("application/pdf");
            }
            else if (compareIgnoreCase(value.get(), DRAWINGS_PNG) == 0)
            {
                mimeType.set(GD_MIME_PNG);
            }
            else if (compareIgnoreCase(value.get(), DRAWINGS_SVG) == 0)
            {
                mimeType.set(GD_MIME_SVGXML);
            }
            else
            {
                throw new ProviderException(
                    202,
                    "Invalid value set for DrawingsExportFormat setting.");
            }
        }
        else if (mimeType.textEquals("application/vnd.google-apps.form"))
        {
            // Forms ignore all export settings and always map to zip.
            mimeType.set("application/zip");
            value.set(DRAWINGS_ZIP);
        }
        else if (mimeType.textEquals("application/vnd.google-apps.script"))
        {
            // Scripts are fixed to their JSON export type with a "json" extension.
            mimeType.set("application/vnd.google-apps.script+json");
            value.set("json");
        }
        else if (mimeType.textEquals("application/vnd.google-apps.spreadsheet"))
        {
            value.set(sheetsExportFormat.get());
            if (value.indexOf('.') == 0)
            {
                value.removeFirst(1);
            }
            int separator = value.indexOf(',');
            if (separator != -1)
            {
                mimeType.set(value.substring(separator + 1));
                value.slice(0, separator);
            }
            else if (compareIgnoreCase(value.get(), SHEETS_CSV) == 0)
            {
                mimeType.set(GD_MIME_CSV);
            }
            else if (compareIgnoreCase(value.get(), SHEETS_ODS) == 0)
            {
                mimeType.set(MIME_GOOGLE_SPREADSHEET_ODS);
            }
            else if (compareIgnoreCase(value.get(), SHEETS_PDF) == 0)
            {
                mimeType.set("application/pdf");
            }
            else if (compareIgnoreCase(value.get(), SHEETS_TSV) == 0)
            {
                mimeType.set(MIME_GOOGLE_SPREADSHEET_TSV);
            }
            else if (compareIgnoreCase(value.get(), SHEETS_XLSX) == 0)
            {
                mimeType.set(MIME_GOOGLE_SPREADSHEET_XLXS);
            }
            else if (compareIgnoreCase(value.get(), SHEETS_ZIP) == 0)
            {
                mimeType.set("application/zip");
            }
            else
            {
                throw new ProviderException(
                    202,
                    "Invalid value set for SheetsExportFormat setting.");
            }
        }
        else if (mimeType.textEquals("application/vnd.google-apps.presentation"))
        {
            value.set(slidesExportFormat.get());
            if (value.indexOf('.') == 0)
            {
                value.removeFirst(1);
            }
            int separator = value.indexOf(',');
            if (separator != -1)
            {
                mimeType.set(value.substring(separator + 1));
                value.slice(0, separator);
            }
            else if (compareIgnoreCase(value.get(), SLIDES_ODP) == 0)
            {
                mimeType.set(MIME_GOOGLE_PRESENTATION_ODP);
            }
            else if (compareIgnoreCase(value.get(), SLIDES_PDF) == 0)
            {
                mimeType.set("application/pdf");
            }
            else if (compareIgnoreCase(value.get(), SLIDES_PPTX) == 0)
            {
                mimeType.set(MIME_GOOGLE_PRESENTATION_PPTX);
            }
            else if (compareIgnoreCase(value.get(), SLIDES_TXT) == 0)
            {
                mimeType.set("text/plain");
            }
            else
            {
                throw new ProviderException(
                    202,
                    "Invalid value set for SlidesExportFormat setting.");
            }
        }
        else
        {
            // For other types value stays empty, so the block below leaves ext cleared as well.
            mimeType.clear();
            ext.clear();
        }
        // The extension keeps the case of the setting: the Sheets setting "XLSX" matches
        // case-insensitively and gives ".XLSX".
        if (value.length() > 0)
        {
            ext.set(".");
            ext.append(value.get());
        }
    }

    @Override
    protected void writeChunk(ByteStringBuilder data, long totalSize)
    {
        // Set before sending so that buildUrl treats uploadUrl as a complete URL without the host
        // prefix.
        inUpload = true;
        long length = data.length();
        // A 256-byte chunk at offset 0 of a 1000-byte upload gives "Content-Length: 256" and
        // "Content-Range: bytes 0-255/1000".
        sendContentRange(length, uploadOffset, uploadOffset + length - 1, totalSize);
        try
        {
            sendRequest(uploadUrl.get(), 5,
                data.toBytes(), data.length(), true);
            uploadOffset = totalSize;
        }
        catch(ProviderException pe)
        {
            // After a failure, resumeUploadOffset reads the reply: a parsed 308 moves uploadOffset
            // and swallows the exception, while any other reply rethrows it.
            inUpload = false;
            if (resumeUploadOffset() > 0)
            {
                throw pe;
            }
        }
    }

    /**
     * Create the Content-Range header for the current upload chunk.
     * 
     * @param length The current upload chunk size.
     * @param start the start offset.
     * @param end the end offset.
     * @param totalLength the total content length.
     */
    private void sendContentRange(
        long length, long start, long end, long totalLength)
    {
        // Builds two CRLF-terminated header lines and hands them to setOtherHeaders for the next
        // request.
        TextBuffer sb = new TextBuffer();
        sb.set("Content-Length: ");
        sb.appendNumber(length);
        sb.append("\r\nContent-Range: bytes ");
        sb.appendNumber(start);
        sb.appendChar('-');
        sb.appendNumber(end);
        sb.appendChar('/');
        sb.appendNumber(totalLength);
        sb.append("\r\n");
        setOtherHeaders(sb.get());
    }

    /**
     * Combine the "q" query parameters into a single one, then
     * append the parameters from {@link #extraQueries}.
     */
    private void buildQuery()
    {
        TextBuffer criteria = new TextBuffer();
        //
        // Extract the query fields, such as Q.
        //
        for (int i = queryParams.size() - 1; i >= 0; i--)
        {
            HttpNameValuePair nvp =
                (HttpNameValuePair)queryParams.get(i);
            if (compare(nvp.getName(), GD_LABEL_QUERY) == 0)
            {
                if (criteria.length() > 0)
                {
                    criteria.append(" and ");
                }
                criteria.appendChar('(');
                criteria.append(nvp.getValue());
                criteria.appendChar(')');
                queryParams.removeElementAt(i);
            }
        }
        //
        // Add search criteria to the terms objects.
        //
        int queryOffset = -1;
        if (criteria.length() > 0)
        {
            // Records where the merged q will sit, so that extra q values are later ANDed into
            // that entry instead of added as new parameters.
            queryOffset = queryParams.size();
            addQueryParam(LABEL_QUERY, criteria.get());
        }

        //
        // Append any extra queries.
        //
        for (int i = 0; i < extraQueries.size(); i++)
        {
            HttpNameValuePair nvp =
                (HttpNameValuePair)extraQueries.get(i);
            if (compare(nvp.getName(), GD_LABEL_QUERY) == 0)
            {
                // With a q entry already present, a non-empty extra value is wrapped with it as
                // "(master) and (extra)", and an empty extra value is skipped.
                if (queryOffset >= 0)
                {
                    if (lengthOf(nvp.getValue()) > 0)
                    {
                        HttpNameValuePair masterNVP =
                            (HttpNameValuePair)queryParams.get(queryOffset);
                        criteria = new TextBuffer();
                        criteria.appendChar('(');
                        criteria.append(masterNVP.getValue());
                        criteria.append(") and (");
                        criteria.append(nvp.getValue());
                        criteria.appendChar(')');
                        masterNVP.setValue(criteria.get());
                    }
                    continue;
                }
                else if (queryOffset < 0)
                {
                    // With no q yet, the first extra q becomes the entry that later extra q values
                    // are ANDed into.
                    queryOffset = queryParams.size();
                }
                addQueryParam(nvp.getName(), nvp.getValue());
            }
            else
            {
                // Extra parameters with any other name are appended as they are, after the merged
                // q entry.
                addQueryParam(nvp.getName(), nvp.getValue());
            }
        }
    }

    /**
     * Generate the URL to use for this request from the
     * current resource Id and parameters.
     * @param resourceId the resource Id.
     * @param result the buffer where the URL will be created.
     */
    private void buildUrl(String resourceId, TextBuffer result)
    {
        if (!inUpload)
        {
            result.set(hostUrl.get());
            
            if (result.endsWith("/"))
            {
                result.slice(0, result.length() - 1);
            }
        }
        else result.clear();
        result.append(resourceId);
        //
        // Now, prepare the query arguments.
        //
        result.trim();
        // Merges the q parameters before the URL's own query string is parsed, so parameters taken
        // from the resource id come after q.
        buildQuery();
        //
        // Rebuild query strings as HttpNameValuePair elements, first.
        //
        int queryOffset = result.indexOf('?');
        // A query string already in the URL is removed and re-added as parameters, so that every
        // parameter is encoded the same way below.
        if (queryOffset > -1)
        {
            StringList queryString = new StringList();
            split(result.substring(queryOffset + 1), "&", queryString);
            result.slice(0, queryOffset);
            
            TextBuffer term = new TextBuffer();
            TextBuffer value = new TextBuffer();
            for (int i = 0; i < queryString.size(); i++)
            {
                term.set(queryString.get(i));
                int separator = term.indexOf('=');
                // "a=1" becomes name a with value 1; "=x" is skipped; "flag" and "a=" are added
                // whole as names with empty values.
                if (separator >= 0 && separator < term.length() - 1)
                {
                    if (separator <= 0)
                    {
                        continue;
                    }
                    else
                    {
                        value.set(term.substring(separator + 1));
                        term.slice(0, separator);
                    }
                }
                else
                {
                    value.clear();
                }
                addQueryParam(term.get(), value.get());
            }
        }
        //
        // Now, encode the resulting parameters.
        //
        for (int i = 0; i < queryParams.size(); i++)
        {
            HttpNameValuePair nvp =
                (HttpNameValuePair)queryParams.get(i);
            if (i > 0)
            {
                result.appendChar('&');
            }
            else
            {
                result.appendChar('?');
            }
            result.appendEncoded(nvp.getName());
            result.appendChar('=');
            result.appendEncoded(nvp.getValue());
        }
    }

    /**
     * Send a request to Google.
     *
     * @param resourceId The URL to which the request will be sent.
     * @param method The REST method which describes the action being taken.
     * @param data The request body to send.
     * @param length The content length; a negative value sends the whole array.
     * @param reOpen Passed on to the request execution.
     */
    @Override
    protected void sendRequest(
        String resourceId, int method, byte[] data, int length, boolean reOpen)
    {
        TextBuffer url = new TextBuffer();
        
        // A negative length means the whole data array is sent.
        if (length < 0)
        {
            length = data.length;
        }
        // A bearer token is used only when the helper is ready and the caller has not set a page
        // token through setPageToken.
        if (oauthClient.isReady()
            && pageToken.length() == 0)
        {
            // An expired token is refreshed before use; passing false to authorize here is what
            // keeps the refresh inside this request.
            if (oauthClient.isExpired())
            {
                oauthClient.authorize(false);
            }
            super.setPageToken(oauthClient.getBearerToken());
        }
        try
        {
            // The URL is built inside the try, so the cleanup below runs even when building or
            // executing the request throws.
            buildUrl(resourceId, url);
            super.setUrl(url.get());
            setBody(data, 0, length);
            execute(method, reOpen);
        }
        finally
        {
            // Runs on success and on failure: the connection is closed unless keep-alive is on,
            // and request and upload state are cleared each time.
            if (!keepAlive)
            {
                disconnect();
            }
            resetRequest();
            resetUploadState();
        }
    }

    /**
     * Reset or clear any state associated with uploads.
     */
    @Override
    protected void resetUploadState()
    {
        // Unless suppressReset is set, the upload flag and the base upload state are cleared
        // together.
        if (!suppressReset)
        {
            inUpload = false;
            super.resetUploadState();
        }
    }

    /**
     * Parse the JSON error response and throw it as an exception.
     */
    @Override
    protected void handleErrorResponse(TextBuffer sb)
    {
        TextBuffer errMessage =
            new TextBuffer();
        // Parser state is reset first, so that data left from an earlier response cannot affect
        // this parse.
        resetParser();
        try
        {
            json.setInput(sb.get());
            json.parse();
            json.setXPath(ERRMSG_PATH);
            errMessage.set(json.getText());
        }
        catch (Exception e)
        {
            // Any parse or path failure falls back to the fixed message, so the method still
            // throws with readable text.
            errMessage.set(ERR_MESSAGE);
        }
        // Messages containing either credential phrase become error 603, so callers can tell
        // authentication failures from others.
        if (errMessage.contains(PROV_ERR_0_DESC) ||
            errMessage.contains(PROV_ERR_1_DESC))
        {
            throw new ProviderException(
                603,
                errMessage.get());
        }
        
        // Every other error becomes 600; the method never returns normally.
        throw new ProviderException(
        	600,
            errMessage.get());
    }
    /**
     * Forward the flags to the progress listener, if any.
     * 
     * @param type the first value passed to the listener.
     * @param count the second value passed to the listener.
     * @param flags the flags passed to the listener.
     */
    @Override
    public void onFlags(int type, int count, boolean[] flags)
    {
        // Without a listener the flags are dropped without error.
        if (progressListener != null)
        {
            progressListener.onFlags(type, count, flags);
        }
    }

    //
    // Constants
    //
    private static final String LABEL_QUERY = "q";
    /**
     * Both names hold "q"; buildQuery matches on GD_LABEL_QUERY and writes the merged entry under
     * LABEL_QUERY.
     */
    private static final String GD_LABEL_QUERY = LABEL_QUERY;
    private static final String ERR_MESSAGE = "Unable to parse the response error from the received data.";
    /**
     * handleErrorResponse matches this text and the next as substrings of the error message.
     */
    private static final String PROV_ERR_0_DESC = "Invalid Credentials";
    private static final String PROV_ERR_1_DESC = "Login Required";
    /**
     * "*" in requestedFields is what makes IncludeAllFields read back as True.
     */
    private static final String X_STAR = "*";
    /**
     * Marker stored in requestedFields by initDefaults and by setting IncludeAllFields to false.
     */
    private static final String X_MARKER = "default";
    /**
     * Default value of hostUrl.
     */
    private static final String X_MEDIA_TYPE = "https://www.googleapis.com";
    /**
     * Path that handleErrorResponse reads the error message from after parsing the JSON body.
     */
    private static final String ERRMSG_PATH = "/json/error/message";
    private static final String DOCS_DOCX = "docx";
    private static final String DOCS_EPUB = "epub";
    private static final String DOCS_HTM = "htm";
    private static final String DOCS_HTML = "html";
    private static final String DOCS_ODT = "odt";
    private static final String DOCS_PDF = "pdf";
    private static final String DOCS_RTF = "rtf";
    private static final String DOCS_TXT = "txt";
    /**
     * Like the other Docs entries, matched case-insensitively after any leading dot is removed.
     */
    private static final String DOCS_ZIP = "zip";
    /**
     * Default export extension for Docs.
     */
    private static final String DOCS_EXPORT_EXT = DOCS_DOCX;
    /**
     * Export MIME type values (for docs)
     */
    private static final String MIME_GOOGLE_DOCUMENT_DOCX =
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static final String MIME_GOOGLE_DOCUMENT_EPUB =
        "application/epub+zip";
    private static final String MIME_GOOGLE_DOCUMENT_HTML = "text/html";
    private static final String MIME_GOOGLE_DOCUMENT_ODT =
        "application/vnd.oasis.opendocument.text";
    private static final String MIME_GOOGLE_DOCUMENT_RTF = "application/rtf";
    /**
     * Drawing extension values.
     */
    private static final String DRAWINGS_JPG = "jpg";
    private static final String DRAWINGS_JPEG = "jpeg";
    private static final String DRAWINGS_PDF = "pdf";
    private static final String DRAWINGS_PNG = "png";
    private static final String DRAWINGS_SVG = "svg";
    /**
     * Extension used for forms, which always export as zip whatever the export settings say.
     */
    private static final String DRAWINGS_ZIP = "zip";
    /**
     * Default export extension for drawings.
     */
    private static final String DRAWINGS_EXPORT_EXT = DRAWINGS_PNG;
    /**
     * Export MIME type values (for drawings)
     */
    private static final String GD_MIME_JPEG = "image/jpeg";
    private static final String GD_MIME_PNG = "image/png";
    private static final String GD_MIME_SVGXML = "image/svg+xml";
    /**
     * Sheets extension values.
     */
    private static final String SHEETS_CSV = "csv";
    private static final String SHEETS_ODS = "ods";
    private static final String SHEETS_PDF = "pdf";
    private static final String SHEETS_TSV = "tsv";
    private static final String SHEETS_XLSX = "xlsx";
    /**
     * Zip is accepted for Sheets but not for Slides; a Slides setting of zip throws error 202.
     */
    private static final String SHEETS_ZIP = "zip";
    /**
     * Default export extension for Sheets.
     */
    private static final String SHEETS_EXPORT_EXT = SHEETS_XLSX;
    /**
     * Export MIME type values (for sheets)
     */
    private static final String GD_MIME_CSV = "text/csv";
    private static final String MIME_GOOGLE_SPREADSHEET_ODS =
        "application/vnd.oasis.opendocument.spreadsheet";
    private static final String MIME_GOOGLE_SPREADSHEET_TSV =
        "text/tab-separated-values";
    /**
     * MIME type used when the Sheets setting resolves to xlsx, which is also the Sheets default.
     */
    private static final String MIME_GOOGLE_SPREADSHEET_XLXS =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Slides extension values.
     */
    private static final String SLIDES_ODP = "odp";
    private static final String SLIDES_PDF = "pdf";
    private static final String SLIDES_PPTX = "pptx";
    /**
     * Slides text export shares the "text/plain" MIME type with Docs text export.
     */
    private static final String SLIDES_TXT = "txt";
    /**
     * Default export extension for Slides.
     */
    private static final String SLIDES_EXPORT_EXT = SLIDES_PPTX;
    /**
     * Export MIME type values (for slides)
     */
    private static final String MIME_GOOGLE_PRESENTATION_ODP =
        "application/vnd.oasis.opendocument.presentation";
    private static final String MIME_GOOGLE_PRESENTATION_PPTX =
        "application/vnd.openxmlformats-officedocument.presentationml.presentation";
}
