/*
 * Sets up a cloud client for Google Cloud Storage using credentials from the Compute Engine
 * metadata server. configureAuth sets the provider, then MetadataTokenFetcher makes three GET
 * requests in order: the project id, the list of service accounts, and a JSON token for the chosen
 * account. The token type and access token are joined into the OAuthAuthorization setting, and the
 * project id becomes GoogleProjectId.
 */
package SelveVik;

class GoogleStorageAuth extends CloudCredentialsProvider {
	public GoogleStorageAuth(ConnectionView config,
			String host) throws Exception {
		super(config, host, CloudUriParser.gsPrefixes);
	}

	@Override
	protected void configureAuth() throws Exception {
		client.setProvider("GOOGLE_STORAGE");
		MetadataTokenFetcher fetcher = new MetadataTokenFetcher(config);
		fetcher.fetch();
		client.config("OAuthAuthorization=" + fetcher.getAuthorizationHeader());
		client.config("GoogleProjectId=" + fetcher.getProjectId());
	}

	class MetadataTokenFetcher {
		private final ConnectionView credentials;
		private String tokenType;
		private int expiresIn;
		private String accessToken;
		private String projectId;
		private String serviceAccount;

		public MetadataTokenFetcher(ConnectionView info) {
			this.credentials = info;
		}

		public String getAuthorizationHeader() {
			return tokenType + " " + accessToken;
		}

		public String getProjectId() {
			return projectId;
		}

		public void fetch() throws Exception {
			HttpRequestConfig config = HttpRequestConfig.createRequest(credentials);
			// The metadata server requires this header; it is set once on the config shared by all
			// three requests.
			config.putRequestHeader("Metadata-Flavor", "Google");
			HttpRequest http = new HttpRequest(config);
			config.setTargetUrl("http://metadata.google.internal/computeMetadata/v1/project/project-id");
			projectId = new AcceptingNode().parse(http, "GET");

			config.setTargetUrl("http://metadata.google.internal/computeMetadata/v1/instance/service-accounts/");
			String[] accounts = StringUtil.split(new AcceptingNode().parse(http, "GET"), '\n');

			// The last entry of the newline-split listing is used as the account path; the token
			// URL appends "token" directly, so the entry must end in a slash, like the "default/"
			// fallback.
			if (accounts.length > 0)
				serviceAccount = accounts[accounts.length - 1];
			else
				serviceAccount = "default/";

			// Only the token request asks for JSON; the two earlier responses are read as plain
			// text.
			config.setContentType("application/json");
			config.setAccept("application/json");
			config.setTargetUrl(StringUtil.formatMessage(
				"http://metadata.google.internal/computeMetadata/v1/instance/service-accounts/{0}token",
				serviceAccount));

			JsonParser parser = new JsonParser();
			parser.addOption("StringProcessingOptions=1");

			parser.write(new AcceptingNode().parse(http, "GET"));
			parser.finish();

			// The response is read as a JSON object, and each field is selected under the /json
			// root.
			parser.selectPath("/json/token_type");
			this.tokenType = parser.getResult();
			parser.selectPath("/json/expires_in");
			this.expiresIn = StringUtil.parseInt(parser.getResult(), 0);
			parser.selectPath("/json/access_token");
			this.accessToken = parser.getResult();
		}
	}
}
