package SelveVik;

import java.util.Vector;

/**
 * Dropbox API client built on the JSON path node; per-request options are kept here and cleared by
 * reset(), which calls resetOptions().
 */
public class DropboxClient extends JsonPathNode implements DropboxClientListener {
	private DropboxAccountInfo accountInfo = new DropboxAccountInfo();
	private Vector parameters = new Vector();
	private Vector headers = new Vector();
	private Vector entries = new Vector();

	private boolean allowCopySharedFolders;
	private boolean allowFolderDownloads;
	private boolean allowOwnershipTransfers;
	private PacketBuffer body = new PacketBuffer();
	private PacketBuffer scratchBuffer = new PacketBuffer();
	private PacketBuffer createLinkExpiration = new PacketBuffer();
	private PacketBuffer createLinkPassword = new PacketBuffer();
	private int linkVisibility;
	private PacketBuffer dateFormat = new PacketBuffer();
	private int counter;
	private PacketBuffer revision = new PacketBuffer();
	private boolean includeDeleted;
	private boolean includeMounted;
	private int listRevisionsMode;
	private int maxResults;
	private int maxRevisionResults;
	private int maxSearchResults;
	private boolean muteFileUploads;
	private PacketBuffer pathPrefix = new PacketBuffer();
	private boolean permanentlyDelete;
	private boolean recurseSubfolders;
	private boolean renameIfExists;
	private ByteStringBuilder uploadBuffer = new ByteStringBuilder();
	private PacketBuffer bufferOne = new PacketBuffer();
	private PacketBuffer bufferTwo = new PacketBuffer();
	private PacketBuffer bufferThree = new PacketBuffer();
	private int unusedCounter;
	private PacketBuffer bufferFour = new PacketBuffer();
	private boolean flagOne;
	private PacketBuffer bufferFive = new PacketBuffer();
	private int thumbnailFormat;
	private int thumbnailMode;
	private int thumbnailSize;
	private AuthHelper oauthClient;
	private boolean headersSent;
	private boolean bodySent;
	private boolean addDropboxPathHeaders;
	private PacketBuffer clientModifiedTime = new PacketBuffer();
	private boolean skipPathHeaders;
	private PacketBuffer uploadSessionId = new PacketBuffer();
	private int unusedIndex;
	private PacketBuffer dropboxRootPath = new PacketBuffer();
	private PacketBuffer dropboxNamespacePath = new PacketBuffer();
	private PacketBuffer selectTeamUser = new PacketBuffer();
	private DropboxClientListener listener;
	/** Set at the end of the constructor; from then on resetOptions binds the OAuth helper again. */
	private boolean initialized = false;
	
	/**
	 * When the proxy object also listens for archive events, it gets every event forwarded from
	 * writeFlags(int, int, boolean[]).
	 */
	public DropboxClient(Object newProxy, Object manager) {
		super(newProxy, manager);

		listener = null;
		if (newProxy instanceof DropboxClientListener) {
			listener = (DropboxClientListener) newProxy;
		}

		// The OAuth helper is bound to the Dropbox authorize and token endpoints; resetOptions
		// binds it again when initialized is set.
		oauthClient = new AuthHelper(null, manager, this);
		oauthClient.setEndpoints("https://www.dropbox.com/oauth2/authorize", "https://api.dropboxapi.com/oauth2/token", "");
		oauthClient.getSettings().setOfflineAccessMode(0);
		
		resetOptions();
		initialized = true;
	}

	/**
	 * Restores every option to its default: limits -1, includeMounted true, addDropboxPathHeaders
	 * true, thumbnailSize 1, and the content type "application/json".
	 */
	private void resetOptions() {
		allowCopySharedFolders = false;
		allowFolderDownloads = false;
		allowOwnershipTransfers = false;
		linkVisibility = 0;
		counter = 0;
		headersSent = false;
		bodySent = false;
		skipPathHeaders = false;
		includeDeleted = false;
		includeMounted = true;
		unusedIndex = -1;
		listRevisionsMode = 0;
		maxResults = -1;
		maxRevisionResults = -1;
		maxSearchResults = -1;
		muteFileUploads = false;
		permanentlyDelete = false;
		recurseSubfolders = false;
		renameIfExists = false;
		unusedCounter = 0;
		flagOne = false;
		thumbnailFormat = 0;
		addDropboxPathHeaders = true;
		thumbnailMode = 0;
		thumbnailSize = 1;
		setContentType("application/json");
		accountInfo.reset();
		scratchBuffer.clear();
		createLinkExpiration.clear();
		createLinkPassword.clear();
		dateFormat.clear();
		revision.clear();
		pathPrefix.clear();
		parameters.clear();
		headers.clear();
		uploadBuffer.clear();
		bufferOne.clear();
		bufferTwo.clear();
		bufferThree.clear();
		bufferFour.clear();
		entries.clear();
		bufferFive.clear();
		clientModifiedTime.clear();
		uploadSessionId.clear();
		body.clear();

		if (initialized) {
			oauthClient.setEndpoints("https://www.dropbox.com/oauth2/authorize", "https://api.dropboxapi.com/oauth2/token", "");
			oauthClient.getSettings().setOfflineAccessMode(0);
		}

	}

	@Override
	public void setAuthorization(String value) {
		body.set(value);
		super.setAuthorization(value);
	}

	@Override
	public String getAuthorization() {
		return body.get();
	}

	public int getCreateLinkVisibility() {
		return linkVisibility;
	}

	public void setCreateLinkVisibility(int visibility) {
		if (visibility >= 0 && visibility <= 2) {
			linkVisibility = visibility;
			return;
		} else {
			throw new ProviderException(202, "CreateLinkVisibility must be set to 0, 1, or 2.");
		}
	}

	public String getRevision() {
		return revision.get();
	}

	/**
	 * An empty value is accepted and clears the revision; any other value must begin with "rev:"
	 * and have more than four characters.
	 */
	public void setRevision(String value) {
		if (lengthOf(value) > 0 && !startsWithRevPrefix(value)) {
			throw new ProviderException(202, "Invalid revision Id, must start with \"rev:\".");
		}

		revision.set(value);
	}

	public int getListRevisionsMode() {
		return listRevisionsMode;
	}

	public void setListRevisionsMode(int mode) {
		if (mode >= 0 && mode <= 2) {
			listRevisionsMode = mode;
			return;
		} else {
			throw new ProviderException(202, "ListRevisionsMode must be set to 0, 1, or 2.");
		}
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int value) {
		// -1 leaves the limit unset; otherwise 1..2000 is accepted, and 0 is rejected.
		if ((value == -1 || value >= 1) && value <= 2000) {
			maxResults = value;
			return;
		} else {
			throw new ProviderException(202, "Valid values for MaxResults are -1 or 1-2000 (inclusive).");
		}
	}

	public int getMaxRevisionResults() {
		return maxRevisionResults;
	}

	public void setMaxRevisionResults(int value) {
		if ((value == -1 || value >= 1) && value <= 100) {
			maxRevisionResults = value;
			return;
		} else {
			throw new ProviderException(202, "Valid values for MaxRevisionResults are -1 or 1-100 (inclusive).");
		}
	}

	public int getMaxSearchResults() {
		return maxSearchResults;
	}

	public void setMaxSearchResults(int value) {
		if ((value == -1 || value >= 1) && value <= 1000) {
			maxSearchResults = value;
			return;
		} else {
			throw new ProviderException(202, "Valid values for MaxSearchResults are -1 or 1-1000 (inclusive).");
		}
	}

	public boolean isRenameIfExists() {
		return renameIfExists;
	}

	public void setRenameIfExists(boolean value) {
		renameIfExists = value;
	}

	public int getThumbnailFormat() {
		return thumbnailFormat;
	}

	public void setThumbnailFormat(int value) {
		if (value >= 0 && value <= 1) {
			thumbnailFormat = value;
			return;
		} else {
			throw new ProviderException(202, "ThumbnailFormat must be set to 0 or 1");
		}
	}

	public int getThumbnailMode() {
		return thumbnailMode;
	}

	public void setThumbnailMode(int value) {
		if (value >= 0 && value <= 2) {
			thumbnailMode = value;
			return;
		} else {
			throw new ProviderException(202, "ThumbnailMode must be set to 0, 1, or 2.");
		}
	}

	public int getThumbnailSize() {
		return thumbnailSize;
	}

	public void setThumbnailSize(int value) {
		if (value >= 0 && value <= 8) {
			thumbnailSize = value;
			return;
		} else {
			throw new ProviderException(202, "ThumbnailSize must be set to a value in the range 0-8 (inclusive).");
		}
	}

	@Override
	public void reset() {
		super.reset();
		resetOptions();
	}

	@Override
	protected String getConfigValue(ConfigSetting attribute) throws ProviderException {
		if (attribute.matchesName("AccountHomeNamespace") && attribute.isBare()) {
			return accountInfo.getHomeNamespace();
		} else if (attribute.matchesName("AccountHomePath") && attribute.isBare()) {
			return accountInfo.getHomePath();
		} else if (attribute.matchesName("AccountRootNamespace") && attribute.isBare()) {
			return accountInfo.getRootNamespace();
		} else if (attribute.matchesName("AllowCopySharedFolders")) {
			if (attribute.isBare()) {
				return allowCopySharedFolders ? "True" : "False";
			} else {
				allowCopySharedFolders = attribute.getBoolean();
			}
		} else if (attribute.matchesName("AllowFolderDownloads")) {
			if (attribute.isBare()) {
				return allowFolderDownloads ? "True" : "False";
			} else {
				allowFolderDownloads = attribute.getBoolean();
			}
		} else if (attribute.matchesName("AllowOwnershipTransfers")) {
			if (attribute.isBare()) {
				return allowOwnershipTransfers ? "True" : "False";
			} else {
				allowOwnershipTransfers = attribute.getBoolean();
			}
		} else if (attribute.matchesName("ClientModifiedTime")) {
			if (attribute.isBare()) {
				return clientModifiedTime.get();
			} else {
				clientModifiedTime.set(attribute.getValue());
			}
		} else if (attribute.matchesName("CreateLinkExpiration")) {
			if (attribute.isBare()) {
				return createLinkExpiration.get();
			} else {
				createLinkExpiration.set(attribute.getValue());
			}
		} else if (attribute.matchesName("CreateLinkPassword")) {
			if (attribute.isBare()) {
				return createLinkPassword.get();
			} else {
				createLinkPassword.set(attribute.getValue());
			}
		} else if (attribute.matchesName("CreateLinkVisibility")) {
			if (attribute.isBare()) {
				return "" + getCreateLinkVisibility();
			} else {
				setCreateLinkVisibility(attribute.getInt());
			}
		} else if (attribute.matchesName("DateFormat")) {
			if (attribute.isBare()) {
				return dateFormat.get();
			} else {
				dateFormat.set(attribute.getValue());
			}
		} else if (attribute.matchesName("IfRevision")) {
			if (attribute.isBare()) {
				return getRevision();
			} else {
				setRevision(attribute.getValue());
			}
		} else if (attribute.matchesName("IncludeDeleted")) {
			if (attribute.isBare()) {
				return includeDeleted ? "True" : "False";
			} else {
				includeDeleted = attribute.getBoolean();
			}
		} else if (attribute.matchesName("IncludeMounted")) {
			if (attribute.isBare()) {
				return includeMounted ? "True" : "False";
			} else {
				includeMounted = attribute.getBoolean();
			}
		} else if (attribute.matchesName("ListRevisionsMode")) {
			if (attribute.isBare()) {
				return "" + getListRevisionsMode();
			} else {
				setListRevisionsMode(attribute.getInt());
			}
		} else if (attribute.matchesName("MaxResults")) {
			if (attribute.isBare()) {
				return "" + getMaxResults();
			} else {
				setMaxResults(attribute.getInt());
			}
		} else if (attribute.matchesName("MaxRevisionResults")) {
			if (attribute.isBare()) {
				return "" + getMaxRevisionResults();
			} else {
				setMaxRevisionResults(attribute.getInt());
			}
		} else if (attribute.matchesName("MaxSearchResults")) {
			if (attribute.isBare()) {
				return "" + getMaxSearchResults();
			} else {
				setMaxSearchResults(attribute.getInt());
			}
		} else if (attribute.matchesName("MuteFileUploads")) {
			if (attribute.isBare()) {
				return muteFileUploads ? "True" : "False";
			} else {
				muteFileUploads = attribute.getBoolean();
			}
		} else if (attribute.matchesName("PermanentlyDelete")) {
			if (attribute.isBare()) {
				return permanentlyDelete ? "True" : "False";
			} else {
				permanentlyDelete = attribute.getBoolean();
			}
		} else if (attribute.matchesName("RecurseSubfolders")) {
			if (attribute.isBare()) {
				return recurseSubfolders ? "True" : "False";
			} else {
				recurseSubfolders = attribute.getBoolean();
			}
		} else if (attribute.matchesName("RenameIfExists")) {
			if (attribute.isBare()) {
				return isRenameIfExists() ? "True" : "False";
			} else {
				setRenameIfExists(attribute.getBoolean());
			}
		} else if (attribute.matchesName("ThumbnailFormat")) {
			if (attribute.isBare()) {
				return "" + getThumbnailFormat();
			} else {
				setThumbnailFormat(attribute.getInt());
			}
		} else if (attribute.matchesName("ThumbnailMode")) {
			if (attribute.isBare()) {
				return "" + getThumbnailMode();
			} else {
				setThumbnailMode(attribute.getInt());
			}
		} else if (attribute.matchesName("ThumbnailSize")) {
			if (attribute.isBare()) {
				return "" + getThumbnailSize();
			} else {
				setThumbnailSize(attribute.getInt());
			}
		} else if (attribute.matchesName("AddDropboxPathHeaders")) {
			if (attribute.isBare()) {
				return addDropboxPathHeaders ? "True" : "False";
			} else {
				addDropboxPathHeaders = attribute.getBoolean();
			}
		} else if (attribute.matchesName("DropboxRootPath")) {
			if (attribute.isBare()) {
				return dropboxRootPath.get();
			} else {
				dropboxRootPath.set(attribute.getValue());
			}
		} else if (attribute.matchesName("DropboxNamespacePath")) {
			if (attribute.isBare()) {
				return dropboxNamespacePath.get();
			} else {
				dropboxNamespacePath.set(attribute.getValue());
			}
		} else if (attribute.matchesName("SelectTeamUser")) {
			if (attribute.isBare()) {
				return selectTeamUser.get();
			} else {
				selectTeamUser.set(attribute.getValue());
			}
		} else if (oauthClient != null && oauthClient.isOAuthProperty(attribute)) {
			return oauthClient.handleProperty(attribute);
		} else if (attribute.matchesName("LogLevel")) {
			if (attribute.isBare()) {
				return super.getConfigValue(attribute);
			} else {
				oauthClient.handleProperty(attribute);
				return super.getConfigValue(attribute);
			}
		} else {
			return super.getConfigValue(attribute);
		}
		// Reached only after a write, which has no value to return.
		return "";
	}

	private boolean startsWithRevPrefix(String value) {
		// Length must be above 4, so "rev:" by itself is rejected.
		return lengthOf(value) > 4 && comparePrefix("rev:", value, 4) == 0;
	}

	@Override
	protected void uploadFragment(ByteStringBuilder outBuffer, long _uploadOffset) {
		boolean _initSession = uploadSessionId.length() == 0;
		if(!_initSession) {
			PacketBuffer args = new PacketBuffer();
			args.format("{\"cursor\":{\"session_id\":\"%s\",\"offset\":%d}}", uploadSessionId.get(), Long.valueOf(uploadOffset));
			addQueryParam("arg", args.get());
		}
		sendRequest(_initSession?"https://content.dropboxapi.com/2/files/upload_session/start":"https://content.dropboxapi.com/2/files/upload_session/append_v2", 2, outBuffer.getBytes(), outBuffer.getLength(), _initSession);
		if(_initSession) {
			// Without a session id no append can be addressed, so the upload stops here.
			if(!hasPath("/json/session_id")) {
				throw new ProviderException(600, "Failed to create upload session.");
			}
			uploadSessionId.set(getText());
		}
		uploadOffset+=outBuffer.getLength();
	}

	/**
	 * Copies the URL, then moves the query string and the stored parameters into queryParams and
	 * writes them back from queryParams, so each parameter appears once. skipPathHeaders leaves the URL as given.
	 */
	private void buildRequestUrl(String requestUrl, PacketBuffer fullUrl) {
		fullUrl.set(requestUrl);
		fullUrl.trim();
		if (skipPathHeaders) {
			return;
		}
		for (int i = 0; i < parameters.size(); i++) {
			HttpNameValuePair queryParam = (HttpNameValuePair) parameters.get(i);
			addQueryParam(queryParam.getName(), queryParam.getValue());
		}
		int queryIndex = fullUrl.indexOf('?');
		if (queryIndex > -1) {
			StringList queryParamList = new StringList();
			split(fullUrl.substring(queryIndex + 1), "&", queryParamList);
			fullUrl.crop(0, queryIndex);
			PacketBuffer keyBuffer = new PacketBuffer();
			PacketBuffer valueBuffer = new PacketBuffer();
			for (int i = 0; i < queryParamList.size(); i++) {
				keyBuffer.set(queryParamList.get(i));
				int eqPos = keyBuffer.indexOf('=');
				// A pair with no '=' or with '=' as its last character is kept as a key with an
				// empty value; a pair beginning with '=' is dropped.
				if (eqPos < 0 || eqPos >= keyBuffer.length() - 1) {
					valueBuffer.clear();
					if (eqPos > 0) keyBuffer.crop(0, eqPos);
				} else {
					if (eqPos <= 0) {
						continue;
					}
					valueBuffer.set(keyBuffer.substring(eqPos + 1));
					keyBuffer.crop(0, eqPos);
				}
				addQueryParam(keyBuffer.get(), valueBuffer.get());
			}
		}
		for (int i = 0; i < queryParams.size(); i++) {
			HttpNameValuePair headerParam = (HttpNameValuePair) queryParams.get(i);
			fullUrl.append(i > 0 ? '&' : '?');
			fullUrl.appendUrlEncoded(headerParam.getName());
			fullUrl.append('=');
			fullUrl.appendUrlEncoded(headerParam.getValue());
		}
	}
	
	@Override
	protected void sendRequest(String url, int method, byte[] body, int bodyLength, boolean hasContent) {
		if (bodyLength < 0) {
			bodyLength = body.length;
		}
		// The OAuth authorization is supplied only when the caller set no body; the token is
		// refreshed first if the helper reports that it needs it.
		if (oauthClient.isReady() && !headersSent && this.body.length() == 0) {
			if (oauthClient.isExpired()) {
				oauthClient.authorize(false);
			}
			super.setAuthorization(oauthClient.getBearerToken());
		}
		PacketBuffer fullUrl = new PacketBuffer();
		PacketBuffer dropboxPathHeader = new PacketBuffer();
		PacketBuffer requestBodyBackup = new PacketBuffer();
		PacketBuffer contentTypeBackup = new PacketBuffer();
		PacketBuffer headersBackup = new PacketBuffer();
		try {
			// The body and the content type are set aside and cleared for this request, then
			// restored in finally, so the next call sees them unchanged.
			if (headersSent) {
				requestBodyBackup.set(super.getAuthorization());
				super.setAuthorization("");
			}
			if (bodySent) {
				contentTypeBackup.set(getContentType());
				setContentType("");
			}
			dropboxPathHeader.set(getOtherHeaders());
			if (addDropboxPathHeaders) {
				// A Dropbox-API-Path-Root header already present is kept. Otherwise the root path
				// wins over the namespace path, which wins over home.
				if (!dropboxPathHeader.contains("Dropbox-API-Path-Root:")) {
					headersBackup.set(getOtherHeaders());
					if (dropboxPathHeader.length() > 0 && !dropboxPathHeader.endsWith("\r\n")) {
						dropboxPathHeader.append("\r\n");
					}
					if (dropboxRootPath.length() > 0) {
						dropboxPathHeader.appendFormat("Dropbox-API-Path-Root: {\".tag\": \"root\", \"root\": \"%s\"}", new Object[]{dropboxRootPath.get()});
					} else if (dropboxNamespacePath.length() > 0) {
						dropboxPathHeader.appendFormat("Dropbox-API-Path-Root: {\".tag\": \"namespace_id\", \"namespace_id\": \"%s\"}", new Object[]{dropboxNamespacePath.get()});
					} else {
						dropboxPathHeader.append("Dropbox-API-Path-Root: {\".tag\": \"home\"}");
					}
					this.setOtherHeaders(dropboxPathHeader.get());
				}
			}
			if (selectTeamUser.length() > 0) {
				if (!dropboxPathHeader.contains("Dropbox-API-Select-User:")) {
					dropboxPathHeader.set(getOtherHeaders());
					if (dropboxPathHeader.length() > 0 && !dropboxPathHeader.endsWith("\r\n")) {
						dropboxPathHeader.append("\r\n");
					}
					dropboxPathHeader.appendFormat("Dropbox-API-Select-User: %s", new Object[]{selectTeamUser.get()});
					this.setOtherHeaders(dropboxPathHeader.get());
				}
			}
			buildRequestUrl(url, fullUrl);
			this.setUrl(fullUrl.get());
			this.setPostData(body, 0, bodyLength);
			this.executeRequest(method, hasContent);
		} finally {
			if (requestBodyBackup.length() > 0) {
				super.setAuthorization(requestBodyBackup.get());
			}
			if (contentTypeBackup.length() > 0) {
				this.setContentType(contentTypeBackup.get());
			}
			// Always restores the headers saved before the path header was added; when none were
			// saved, this writes the empty saved value.
			this.setOtherHeaders(headersBackup.get());
			if (!keepAlive) {
				disconnect();
			}
			finishRequest();
			resetRequestState();
		}
	}
	
	@Override
	protected void resetRequestState() {
		headersSent = false;
		bodySent = false;
		skipPathHeaders = false;
		super.resetRequestState();
	}

	@Override
	protected void checkErrorResponse(PacketBuffer errorBuffer) {
		PacketBuffer errorMessage = new PacketBuffer();
		resetResponse();
		try {
			json.load(errorBuffer.get());
			json.parse();
			json.selectPath("/json/error/.tag");

			errorMessage.format("Server Error [%s]", new Object[] {getText()});
			if (hasPath("/json/user_message")) {
				errorMessage.appendFormat(": %s", new Object[] {getText()});
			} else if (hasPath("/json/error_summary")) {
				errorMessage.appendFormat(": %s", new Object[] {getText()});
				errorMessage.trimEnd('.');
			}
			if (hasPath("/json/error/invalid_root/root_namespace_id")) {
				dropboxRootPath.set(getText());
			}
		} catch (Exception e) {
			errorMessage.set("Unable to parse the response error from the received data.");
		}
		if (errorMessage.contains("invalid_access_token") || errorMessage.contains("expired_access_token")) {
			throw new ProviderException(603, errorMessage.get());
		} else {
			throw new ProviderException(600, errorMessage.get());
		}
	}
	
	@Override
	public void writeFlags(int statusCode, int responseCode, boolean[] doNotSendFrontResponse) {
		if (listener != null) {
			listener.onCell(statusCode, responseCode, doNotSendFrontResponse);
		}
	}

	/** DropboxClientListener's flags event, handed to the base's onFlags. */
	public void onCell(int statusCode, int responseCode, boolean[] doNotSendFrontResponse) {
		onFlags(statusCode, responseCode, doNotSendFrontResponse);
	}
}
