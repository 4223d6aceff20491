package SelveVik;

import java.util.Vector;

/**
 * Connection to Box using the HTTP connector.
 *
 */
public class BoxConnection extends JsonPathNode implements BoxConnectionListener
{
	/**
	 * OAuth endpoints for the Box service; they are set again on every reset after initialization.
	 */
	static private final String BOX_AUTHORIZATION_ENDPOINT_OAUTH2 = "https://app.box.com/api/oauth2/authorize";
	static private final String BOX_TOKEN_ENDPOINT_OAUTH2         = "https://api.box.com/oauth2/token";

	private Vector cachedItems = new Vector();
	private Vector requestHeaders = new Vector();
	private Vector resourceInfos = new Vector();
	private ByteStringBuilder digestBuffer = new ByteStringBuilder();
	private BoxConnectionListener delegate = null;
	private ContentSource oauthHelper;
	private AuthHelper oauthClient;
	/** Set at the end of the constructor; from then on resetState restores the OAuth endpoints. */
	private boolean initialized = false;
	private AccountInfo accountInfo = new AccountInfo();

	private int thumbnailFormat;
	private int thumbnailSize;
	private boolean hashSimpleUploads;
	private int maxResults;
	private int maxSearchResults;
	private boolean hasPendingHeaders;

	/**
	 * Indicates that at least one Content-Range header has been sent.
	 */
	private boolean contentRangeSent;

	private int lastFragmentIndex;

	/**
	 * Defers resetting the request state.
	 */
	private boolean suppressReset;

	private int createLinkAccess;
	private boolean createLinkAllowDownloads;

	private PacketBuffer createLinkExpiration = new PacketBuffer();
	private PacketBuffer createLinkPassword = new PacketBuffer();
	private PacketBuffer clientCreatedTime = new PacketBuffer();
	private PacketBuffer clientModifiedTime = new PacketBuffer();
	private PacketBuffer defaultAccountFields = new PacketBuffer();
	private PacketBuffer defaultResourceFields = new PacketBuffer();
	private PacketBuffer metadataUpdateOrder = new PacketBuffer();
	private PacketBuffer uploadFileId = new PacketBuffer();
	private PacketBuffer uploadTempFile = new PacketBuffer();
	private PacketBuffer uploadUrl = new PacketBuffer();
	private PacketBuffer retryAfter = new PacketBuffer();
	private PacketBuffer uploadPartUrl = new PacketBuffer();

	private int uploadCount;
	private PacketBuffer uploadExpDate = new PacketBuffer();
	private PacketBuffer versionId = new PacketBuffer();
	private PacketBuffer sharedLinkInfo = new PacketBuffer();
	private PacketBuffer pendingText = new PacketBuffer();

	/**
	 * A data provider that is also a BoxConnectionListener receives forwarded notifications.
	 */
	public BoxConnection(Object dataProvider, Object props)
	{
		super(dataProvider, props);

		if (dataProvider instanceof BoxConnectionListener)
			this.delegate = (BoxConnectionListener)dataProvider;

		oauthHelper = new ContentSource(dataProvider, props);

		oauthClient = new AuthHelper(null, props, this);
		oauthClient.setEndpoints(BOX_AUTHORIZATION_ENDPOINT_OAUTH2, BOX_TOKEN_ENDPOINT_OAUTH2, "");
		// The auth client is set to mode 3 both here and in resetState.
		oauthClient.getSettings().setOfflineAccessMode(3);

		// Brings every field to its default before first use.
		resetState();
		initialized = true;
	}

	/**
	 * Reset internal Box specific variables plus some of the base class variables.
	 */
	private void resetState()
	{
		createLinkAccess = 0;
		createLinkAllowDownloads = true;
		uploadCount = 0;
		fragmentSize = -1;
		hashSimpleUploads = false;
		hasPendingHeaders = false;
		contentRangeSent = false;
		lastFragmentIndex = -1;
		maxResults = -1;
		maxSearchResults = -1;
		suppressReset = false;
		thumbnailFormat = 0;
		thumbnailSize = 0;
		setContentType("application/json");
		setHttpVersion(1);

		accountInfo.clear();
		createLinkExpiration.clear();
		createLinkPassword.clear();
		// The field lists are restored to their defaults here, not cleared.
		defaultAccountFields.setText("address,created_at,enterprise,id,login,max_upload_size,modified_at,my_tags,name,phone,role,space_amount,space_used,status,type");
		defaultResourceFields.setText("content_created_at,content_modified_at,created_at,created_by,description,etag,expires_at,file_version,id,item_status,modified_at,modified_by,name,owned_by,parent,purged_at,sha1,shared_link,size,sync_state,tags,trashed_at,type");

		cachedItems.clear();
		metadataUpdateOrder.clear();
		oauthHelper.clear();
		requestHeaders.clear();
		resourceInfos.clear();
		digestBuffer.clear();
		uploadFileId.clear();
		uploadUrl.clear();
		retryAfter.clear();
		uploadPartUrl.clear();
		uploadTempFile.clear();
		clientCreatedTime.clear();
		clientModifiedTime.clear();
		uploadExpDate.clear();
		versionId.clear();
		sharedLinkInfo.clear();
		pendingText.clear();

		// Endpoints are reapplied only once the object is initialized, since the constructor
		// already sets them.
		if (initialized)
		{
			// Reset the authorization client.
			oauthClient.setEndpoints(BOX_AUTHORIZATION_ENDPOINT_OAUTH2, BOX_TOKEN_ENDPOINT_OAUTH2, "");
			oauthClient.getSettings().setOfflineAccessMode(3);
		}
	}//resetState()

	/**
	 * Keeps a copy of the value before passing it on to the base class.
	 *
	 * @param query
	 */
	@Override
	public void setAuthorization(String query)
	{
		this.pendingText.setText(query);
		super.setAuthorization(query);
	}

	/**
	 * @return The value last passed to {@link #setAuthorization(String)}.
	 */
	@Override
	public String getAuthorization()
	{
		return this.pendingText.getText();
	}

	public int getCreateLinkAccess() { return createLinkAccess; }

	/**
	 * @param access 0, 1, or 2.
	 */
	public void setCreateLinkAccess(int access)
	{
		// Values outside 0 to 2 throw error 202 and leave the stored value unchanged.
		if ((access < 0) || (access > 2))
			throw new ProviderException(202, "CreateLinkAccess must be set to 0, 1, or 2.");

		this.createLinkAccess = access;
	}//setCreateLinkAccess()

	/**
	 * Gets the maximum number of rows to return in the table query.
	 *
	 * @return The maximum number of rows to return in the table query.
	 */
	public int getMaxResults()
	{
		return this.maxResults;
	}

	/**
	 * The maximum number of rows to return in the table query. Valid values for the MaxResults property are -1 or 1-1000 (inclusive).
	 *
	 * @param max Maximum number of rows to return.
	 */
	public void setMaxResults(int max)
	{
		// Parsed as (max != -1 && max < 1) || max > 1000, so -1 is accepted and 0, -2 and 1001
		// throw.
		if (max != -1 && max < 1 || max > 1000)
			throw new ProviderException(202, "Valid values for MaxResults are -1 or 1-1000 (inclusive).");

		this.maxResults = max;
	}//setMaxResults()

	/**
	 * Gets the maximum number of results to return in a search query.
	 *
	 * @return The maximum number of results to return in a search query.
	 */
	public int getMaxSearchResults()
	{
		return this.maxSearchResults;
	}//getMaxSearchResults()

	/**
	 * Set the maximum number of results to return in a search query.
	 *
	 * @param max Maximum number of results to return in a search query.
	 */
	public void setMaxSearchResults(int max)
	{
		// Same rule as MaxResults with an upper bound of 200.
		if (max != -1 && max < 1 || max > 200)
			throw new ProviderException(202, "Valid values for MaxSearchResults are -1 or 1-200 (inclusive).");

		this.maxSearchResults = max;
	}//setMaxSearchResults()

	/**
	 * @return The thumbnail format, 0 or 1.
	 */
	public int getThumbnailFormat()
	{
		return this.thumbnailFormat;
	}//getThumbnailFormat()

	/**
	 * Set the image format for retrieved thumbnails.
	 *
	 * @param format 0 or 1.
	 */
	public void setThumbnailFormat(int format)
	{
		// Only 0 and 1 are accepted.
		if (format < 0 || format > 1)
			throw new ProviderException(202, "ThumbnailFormat must be set to 0 or 1");

		this.thumbnailFormat = format;
	}//setThumbnailFormat()

	/**
	 * @return The thumbnail size, a value from 0 to 6.
	 */
	public int getThumbnailSize()
	{
		return this.thumbnailSize;
	}//getThumbnailSize()

	/**
	 * Set the thumbnail size.
	 *
	 * @param size The size of the thumnails, a value from 0-6 (inclusive).
	 */
	public void setThumbnailSize(int size)
	{
		// Only 0 to 6 are accepted.
		if (size < 0 || size > 6)
			throw new ProviderException(202, "ThumbnailSize must be set to a value in the range 0-6 (inclusive).");

		this.thumbnailSize = size;
	}//setThumbnailSize()

	/**
	 * Resets the base class and the Box specific variables to their defaults.
	 */
	@Override
	public void reset()
	{
		// The base class is reset first so the Box defaults set afterwards are not overwritten.
		super.reset();

		resetState();
	}

	/**
	 * Gets or sets the value of the specified connection property.
	 *
	 * @param spec {@link ConfigSetting} specifier to find the property for.
	 *
	 * @return The value of the property as as String.
	 *
	 * @exception ProviderException
	 */
	@Override
	protected String getConfigValue(ConfigSetting spec) throws ProviderException
	{
		// A bare specifier reads the value; a specifier with a value sets it, and most setters
		// then fall through to return "".
		if (spec.matchesName("AccountMaxFileSize") && spec.isBare())
		{
			// This one is read-only; a value passed with it goes on to the base class.
			return this.accountInfo.getMaxFileSize() + "";
		}
		else if (spec.matchesName("ClientCreatedTime"))
		{
			if (spec.isBare())
				return clientCreatedTime.getText();

			clientCreatedTime.setText(spec.getValue());
		}
		else if (spec.matchesName("ClientModifiedTime"))
		{
			if (spec.isBare())
				return clientModifiedTime.getText();

			clientModifiedTime.setText(spec.getValue());
		}
		else if (spec.matchesName("CreateLinkAccess"))
		{
			if (spec.isBare())
				return getCreateLinkAccess() + "";

			setCreateLinkAccess(spec.getInt());
		}
		else if (spec.matchesName("CreateLinkAllowDownloads"))
		{
			if (spec.isBare())
				return (this.createLinkAllowDownloads) ? "True" : "False";

			this.createLinkAllowDownloads = spec.getBoolean();
		}
		else if (spec.matchesName("CreateLinkExpiration"))
		{
			if (spec.isBare())
				return this.createLinkExpiration.getText();

			this.createLinkExpiration.setText(spec.getValue());
		}
		else if (spec.matchesName("CreateLinkPassword"))
		{
			if (spec.isBare())
				return this.createLinkPassword.getText();

			this.createLinkPassword.setText(spec.getValue());
		}
		else if (spec.matchesName("DefaultAccountFields"))
		{
			if (spec.isBare())
				return this.defaultAccountFields.getText();

			this.defaultAccountFields.setText(spec.getValue());
		}
		else if (spec.matchesName("DefaultResourceFields"))
		{
			if (spec.isBare())
				return this.defaultResourceFields.getText();

			this.defaultResourceFields.setText(spec.getValue());
		}
		else if (spec.matchesName("HashSimpleUploads"))
		{
			if (spec.isBare())
				return this.hashSimpleUploads ? "True" : "False";

			this.hashSimpleUploads = spec.getBoolean();
		}
		else if (spec.matchesName("MaxResults"))
		{
			if (spec.isBare())
				return this.getMaxResults() + "";

			setMaxResults(spec.getInt());
		}
		else if (spec.matchesName("MaxSearchResults"))
		{
			if (spec.isBare())
				return getMaxSearchResults() + "";

			setMaxSearchResults(spec.getInt());
		}
		else if (spec.matchesName("MetadataUpdateOrder"))
		{
			if (spec.isBare())
				return this.metadataUpdateOrder.getText();

			this.metadataUpdateOrder.setText(spec.getValue());
		}
		else if (spec.matchesName("ResourceClientCreatedTime") && spec.isBare())
		{
			// Resource properties are read-only and indexed; an index outside the list throws
			// error 605.
			int index = spec.getIndex();
			if (0 <= index && index < this.resourceInfos.size())
				return ((ResourceInfo)this.resourceInfos.get(index)).getClientCreatedTime();
			else
				throw new ProviderException(605, "Invalid index.");
		}
		else if (spec.matchesName("ResourceClientModifiedTime") && spec.isBare())
		{
			int index = spec.getIndex();
			if (0 <= index && index < this.resourceInfos.size())
				return ((ResourceInfo)this.resourceInfos.get(index)).getClientModifiedTime();
			else
				throw new ProviderException(605, "Invalid index.");
		}
		else if (spec.matchesName("ResourceExpirationTime") && spec.isBare())
		{
			int index = spec.getIndex();
			if (0 <= index && index < this.resourceInfos.size())
				return ((ResourceInfo)this.resourceInfos.get(index)).getExpirationTime();
			else
				throw new ProviderException(605, "Invalid index.");
		}
		else if (spec.matchesName("ResourcePurgeTime") && spec.isBare())
		{
			int index = spec.getIndex();
			if (0 <= index && index < this.resourceInfos.size())
				return ((ResourceInfo)this.resourceInfos.get(index)).getPurgeTime();
			else
				throw new ProviderException(605, "Invalid index.");
		}
		else if (spec.matchesName("ResourceSharedLinkCanDownload") && spec.isBare())
		{
			int index = spec.getIndex();
			if (0 <= index && index < this.resourceInfos.size())
				return ((ResourceInfo)this.resourceInfos.get(index)).canDownload() ? "True" : "False";
			else
				throw new ProviderException(605, "Invalid index.");
		}
		else if (spec.matchesName("ResourceSharedLinkDownloadURL") && spec.isBare())
		{
			int index = spec.getIndex();
			if (0 <= index && index < this.resourceInfos.size())
				return ((ResourceInfo)this.resourceInfos.get(index)).getSharedLinkDownloadUrl();
			else
				throw new ProviderException(605, "Invalid index.");
		}
		else if (spec.matchesName("ResourceSharedLinkExpiration") && spec.isBare())
		{
			int index = spec.getIndex();
			if (0 <= index && index < this.resourceInfos.size())
				return ((ResourceInfo)this.resourceInfos.get(index)).getSharedLinkExpiration();
			else
				throw new ProviderException(605, "Invalid index.");
		}
		else if (spec.matchesName("RetryAfter"))
		{
			if (spec.isBare())
				return this.retryAfter.getText();

			this.retryAfter.setText(spec.getValue());
		}
		else if (spec.matchesName("ThumbnailFormat"))
		{
			if (spec.isBare())
				return getThumbnailFormat() + "";

			setThumbnailFormat(spec.getInt());
		}
		else if (spec.matchesName("ThumbnailSize"))
		{
			if (spec.isBare())
				return getThumbnailSize() + "";

			setThumbnailSize(spec.getInt());
		}
		else if (spec.matchesName("UploadExpDate") && spec.isBare())
		{
			return this.uploadExpDate.getText();
		}
		else if (spec.matchesName("UploadFragmentSize") || spec.matchesName("FragmentSize"))
		{
			// The fragment size can only be read here; a set request returns "" without changing
			// it.
			if (spec.isBare())
				return fragmentSize + "";
		}
		else if (spec.matchesName("UploadTempFile"))
		{
			if (spec.isBare())
				return uploadTempFile.getText();

			uploadTempFile.setText(spec.getValue());
		}
		else if (spec.matchesName("VersionId"))
		{
			if (spec.isBare())
				return this.versionId.getText();

			this.versionId.setText(spec.getValue());
		}
		else if (oauthClient != null && oauthClient.isOAuthProperty(spec))//If it has the auth process attribute
		{
			return oauthClient.getConfigValue(spec);
		}
		else if (spec.matchesName("LogLevel"))  //a new LogLevel is passed on to the auth client as well
		{
			if (spec.isBare())
				return super.getConfigValue(spec);

			// A new LogLevel is handed to the auth client before the base class stores it.
			oauthClient.getConfigValue(spec);

			return super.getConfigValue(spec);
		}
		else
		{
			return super.getConfigValue(spec);
		}

		// Reached after a successful set.
		return "";
	}//getConfigValue()

	/**
	 * Computes the SHA1 digest of the passed data into result.
	 */
	private void computeSha1(ByteStringBuilder data, String representation, boolean setFlag, boolean allowRead, PacketBuffer result)
	{
		computeDigest("sha1", representation, data, digestBuffer, setFlag, allowRead, result);
	}

	/**
	 * Uploads one fragment of a piecewise upload together with its Content-Range and Digest headers.
	 *
	 * @param buffer			The piecewise fragment buffer instance.
	 * @param totalLength		The total length given in the Content-Range header.
	 */
	@Override
	protected void uploadFragment(ByteStringBuilder buffer, long totalLength)
	{
		// Set before sending so appendQueryParams skips the stored request headers for fragment
		// requests.
		this.contentRangeSent = true;

		// Get the sha1 hash.
		PacketBuffer hexdigest = new PacketBuffer();
		PacketBuffer temp = new PacketBuffer();

		computeSha1(buffer, "", false, true, hexdigest);

		// Add the content range header specifying the data that is being uploaded.
		temp.format("Content-Range: bytes %d-%d/%d\r\nDigest: sha=%s\r\n", fragmentOffset, (fragmentOffset + buffer.getLength() - 1), totalLength, hexdigest.getText());
		setOtherHeaders(temp.getText());

		setContentType("application/octet-stream");
		sendRequest(this.uploadUrl.getText(), 5, buffer.getBytes(), buffer.getLength(), true);

		// The offset advances only after the request returns, so a failed send leaves it on the
		// same fragment.
		fragmentOffset += buffer.getLength();
	}//uploadFragment()

	/**
	 * Builds the request URL from the passed query and adds the query parameters to the request.
	 *
	 * @param query			The query to run.
	 * @param url			Receives the URL on return.
	 */
	private void appendQueryParams(String query, PacketBuffer url)
	{
		url.setText(query);
		url.setText(StringUtil.normalize(url.getText()));

		// The stored request headers are only added until a Content-Range header has been sent.
		if (contentRangeSent == false)
		{
			for (int i = 0; i < this.requestHeaders.size(); i++)
			{
				HttpNameValuePair nvp = (HttpNameValuePair)this.requestHeaders.get(i);
				addQueryParam(nvp.getName(), nvp.getValue());
			}
		}

		// If there is a query string, then add its parameters one by one.
		int qPos = url.indexOf('?');
		if (qPos > -1)
		{
			StringList parts = new StringList();

			split(url.substring(qPos + 1), "&", parts);

			// Cut the query string off the URL.
			url.retainRange(0, qPos);

			PacketBuffer wName = new PacketBuffer();
			PacketBuffer wValue = new PacketBuffer();

			for (int i = 0; i < parts.size(); i++)
			{
				// Split the parameter string into name and value.
				wName.setText(parts.get(i));

				// A parameter may be just a name without a value, so check for '='.
				int pos = wName.indexOf('=');
				// A name with no '=' or with '=' as its last character gets an empty value; a part
				// starting with '=' is skipped.
				if (pos < 0 || pos >= wName.length() - 1)
				{
					wValue.clear();
					if (pos > 0)
						wName.retainRange(0, pos);
				}
				else if (pos <= 0)
					continue;
				else
				{
					wValue.setText(wName.substring(pos + 1));
					wName.retainRange(0, pos);
				}

				addQueryParam(wName.getText(), wValue.getText());
			}
		}

		// Append the query parameters to the URL.
		for (int i = 0; i < queryParams.size(); i++)
		{
			HttpNameValuePair nvp = (HttpNameValuePair)queryParams.get(i);				
			// The first parameter starts with '?', the rest with '&'.
			url.append((i > 0) ? '&' : '?');
			url.appendEncoded(nvp.getName());
			url.append('=');
			url.appendEncoded(nvp.getValue());
		}//for
	}//appendQueryParams()

	@Override
	protected void sendRequest(String query, int method, byte[] data, int dataLen, boolean sanitize)
	{
		// A negative length means the whole data array is sent.
		if (dataLen < 0)
			dataLen = data.length;

		// Take the authorization from the auth client when none has been set.
		if (oauthClient.isReady() && pendingText.length() == 0)
		{
			if (oauthClient.isExpired())
				oauthClient.authorize(false);
			super.setAuthorization(oauthClient.getBearerToken());
		}

		PacketBuffer url = new PacketBuffer();
		PacketBuffer headerValue = new PacketBuffer();

		try
		{
			// With pending headers the content type is sent empty and saved, to be restored in the
			// finally block.
			if (hasPendingHeaders)
			{
				headerValue.setText(getContentType());

				// Send this request without a content type; it is restored afterwards.
				setContentType("");
			}

			appendQueryParams(query, url);

			setUrl(url.getText());

			// Add the data to the post body.
			setBody(data, 0, dataLen);

			execute(method, sanitize);
		}
		finally
		{
			// The finally block restores the content type and clears request state even when
			// execute throws.
			if (headerValue.length() > 0)
			{
				// Restore the content type that was saved above.
				setContentType(headerValue.getText());
			}

			if (!keepAlive)
				disconnect();

			clearRequest();
			resetRequest();
		}

	}//sendRequest()

	/**
	 * Resets the request state unless resetting is currently suppressed.
	 */
	@Override
	protected void resetRequest()
	{
		if (this.suppressReset == false)
		{
			this.hasPendingHeaders = false;
			this.contentRangeSent = false;

			super.resetRequest();
		}
	}//resetRequest()

	/**
	 * Throw a {@link ProviderException} from error information found in the passed response.
	 *
	 * @param bad
	 */
	@Override
	protected void throwServerError(PacketBuffer bad)
	{
		PacketBuffer msg = new PacketBuffer();
		// The parser is reset before reading the error body so earlier state does not leak in.
		this.resetParser();

		try
		{
			// Lookup the "/json/code" token for the error type.
			// Then find the "/json/message" for the more detailed information if possible.
			jsonParser.setInput(bad.getText());

			jsonParser.parse();
			jsonParser.select("/json/code");
			msg.format("Server Error [%s]", getNodeText());
			if (this.selectNode("/json/message"))
				msg.appendFormat(": %s", getNodeText());
		}
		catch (Exception e)
		{
			// Unparseable error bodies still throw, with a generic message and code 600.
			msg.setText("Unable to parse the response error from the received data.");
		}

		// Authorization failures map to 603 and trashed items to 702; all else is 600.
		if (msg.contains("unauthorized") || msg.contains("invalid_grant") || msg.contains("access_denied_insufficient_permissions"))
			throw new ProviderException(603, msg.getText());
		else if (msg.contains("[trashed]"))
			throw new ProviderException(702, msg.getText());
		else
			throw new ProviderException(600, msg.getText());
	}//throwServerError()

	/**
	 * Passes the notification on to the data provider, if it is a listener.
	 */
	@Override
	public void onFlags(int specifierId, int count, boolean data[])
	{
		if (this.delegate != null)
			this.delegate.onFlags(specifierId, count, data);
	}	
}//class BoxConnection
