/*
 * Guards a script block or a whole script behind user, role, token and HTTP-method checks. The
 * constructor turns the element's attributes into FormatParser filters and sets mode 1 when the
 * element has children. isAuthorized runs the filters against the current request. When none of
 * them passes, it calls the configured authentication and authorization scripts. In mode 1, accept
 * runs the children or else the ElseNode that visit took out. In mode 0, a refusal writes a
 * WWW-Authenticate header and a 401 or 403 status. resolvedUser and resolvedRole keep the fields
 * of the last script result.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Vector;

public class AccessRestriction implements ChildElementVisitor, Visitable {

	/**
	 * The constructor resolves the element's name against these alternatives, and the result
	 * labels every error message thrown here.
	 */
	static final PrefixedNames RESTRICT_TOKEN = new PrefixedNames("restrict", "rsb:restrict", "api:restrict",
			"arc:restrict");

	/**
	 * The XML element this handler belongs to; accept runs its children in mode 1.
	 */
	private XmlElement element;
	/**
	 * The ElseNode handler that visit detached from the children; accept runs it when the check
	 * fails.
	 */
	private Visitable fallback;

	private String attributeName;
	/**
	 * Each filter stays null when its attribute is absent, and a null filter makes isAuthorized
	 * skip that check.
	 */
	private FormatParser roleFilter;
	private FormatParser userFilter;
	private FormatParser authTokenFilter;
	private FormatParser authSchemeFilter;
	private FormatParser methodFilter;

	/**
	 * Set to false only when visibility is "local", ignoring case; any other value keeps it true.
	 */
	public boolean visible;
	/**
	 * 0 for the attribute-only form, 1 when the element has children; only mode 0 writes a 401/403
	 * response on refusal.
	 */
	public int mode;

	/**
	 * Overwritten from the errorMessage field of each script result (resolvedRole from errorCode);
	 * empty until a script answers.
	 */
	private String resolvedUser;
	private String resolvedRole;

	/**
	 * Script path; isAuthorized makes it relative to options.fileName and passes it to the
	 * authorization script.
	 */
	private String resourcePath = null;

	public AccessRestriction(XmlElement xml) throws ContextualException {
		attributeName = null;
		roleFilter = null;
		userFilter = null;
		authTokenFilter = null;
		authSchemeFilter = null;
		methodFilter = null;
		visible = true;
		mode = 0;
		resolvedUser = "";
		resolvedRole = "";
		resourcePath = null;

		element = xml;
		attributeName = RESTRICT_TOKEN.resolveForRequest(xml);
		resourcePath = element.source.path;
		fallback = null;
		// Any child element switches to the block form.
		Vector childXmlElements = element.getChildren();
		if (childXmlElements != null && childXmlElements.size() > 0) {
			mode = 1;
		}
		// The attribute-only form is allowed only where the parent's handler is an OperationRef;
		// anywhere else loading fails.
		if (mode == 0) {
			SqlClauseParserFactory.createParser(xml.getParent());
			if (!(xml.getParent().handler instanceof OperationRef))
				throw new ContextualException(getAttributeName(), (new StringBuilder(String.valueOf(getAttributeName())))
						.append(" can only appear at the top of the script.").toString(), xml);
		}
		int cnter = 0;
		Enumeration e = xml.attributes.elements();
		do {
			if (!e.hasMoreElements())
				break;
			XmlAttribute2 at = (XmlAttribute2) e.nextElement();
			String attName = at.getName();
			String attValue = at.getValue();
			// Any name starting with "user" in any case (for example "users") sets the user
			// filter, while the other names must match exactly, ignoring case; an unknown name
			// throws, so a misspelt attribute stops the script from loading.
			if (attName.toLowerCase().startsWith("user"))
				userFilter = new FormatParser(attValue, element);
			else if (attName.equalsIgnoreCase("role"))
				roleFilter = new FormatParser(attValue, element);
			else if (attName.equalsIgnoreCase("authtoken"))
				authTokenFilter = new FormatParser(attValue, element);
			else if (attName.equalsIgnoreCase("visibility"))
				visible = !attValue.equalsIgnoreCase("local");
			else if (attName.equalsIgnoreCase("authscheme"))
				authSchemeFilter = new FormatParser(attValue, element);
			else if (attName.equalsIgnoreCase("method"))
				methodFilter = new FormatParser(attValue, element);
			else
				throw new ContextualException(getAttributeName(), (new StringBuilder("Unknown attribute ")).append(attName)
					.append(".").toString(), xml);
			cnter++;
		} while (true);
	}

	/**
	 * Builds a restriction from plain strings with no element; empty strings leave the filter
	 * null, and mode stays 0.
	 */
	public AccessRestriction(String userStr, String roleStr, String scriptPath) throws ContextualException {
		attributeName = null;
		roleFilter = null;
		userFilter = null;
		authTokenFilter = null;
		authSchemeFilter = null;
		methodFilter = null;
		visible = true;
		mode = 0;
		resolvedUser = "";
		resolvedRole = "";
		resourcePath = null;
		if (!TextUtil.isEmpty(userStr))
			userFilter = new FormatParser(userStr, null);
		if (!TextUtil.isEmpty(roleStr))
			roleFilter = new FormatParser(roleStr, null);
		resourcePath = scriptPath;
	}

	@Override
	public void accept(Context ctc) throws CodedException2 {
		// Does nothing in mode 0.
		if (mode == 1) {
			if (isAuthorized(ctc)) {
				for (Enumeration e = element.getChildren().elements(); e.hasMoreElements();) {
					// Children without a handler are skipped; the ElseNode is no longer among
					// them, because visit removed it.
					Visitable it = (Visitable) ((XmlElement) e.nextElement()).handler;
					if (it != null)
						it.accept(ctc);
				}

			} else if (fallback != null) {
				fallback.accept(ctc);
			}
		}
	}

	public boolean isAuthorized(Context ctc) throws CodedException2 {
		SessionContext cat = ThreadContext.current();
		// The method comes from the thread's session when there is one, else from the root item's
		// "data:httpmethod".
		String method = cat != null ? cat.getParser().getMethod() : ctc.getRootItem().getValue("data:httpmethod");

		String methodName = methodFilter == null ? null : methodFilter.evaluate(ctc);
		if (methodName != null) {
			boolean okMethod = false;
			// The method check passes when any listed entry is "*" or equals the method, ignoring
			// case; for example, "GET, POST" with method "post" passes, while an empty list
			// refuses.
			String list[] = StringUtil.split(methodName, true, new char[0], true, true);
			if (list != null && list.length > 0) {
				for (int i = 0; !okMethod && i < list.length; i++) {
					okMethod = !StringUtil.equalsIgnoreCase("*", list[i]) && !StringUtil.equalsIgnoreCaseDefault(method,
							list[i]) ? false : true;
				}

			}
			if (!okMethod)
				return false;
		}
		boolean okUser = false;
		String userAttr = userFilter == null ? null : userFilter.evaluate(ctc);
		String roleAttr = roleFilter == null ? null : roleFilter.evaluate(ctc);
		String roles[] = splitPatterns(roleAttr);
		String tokenAttr[] = authTokenFilter == null ? null
				: StringUtil.split(authTokenFilter.evaluate(ctc), true, new char[0], true, true);
		String user = null;
		String tokenFromRequest = null;
		boolean tokenFromUrl = false;
		// Token lookup order: the three auth headers, then the "@"-prefixed parameter, then an "@"
		// path segment, then options.comment; both of the last two URL sources mark the token as
		// coming from the URL.
		if (cat != null) {
			user = cat.getCurrentUser();
			tokenFromRequest = cat.getParser().getHeader(AuthProperties.authTokenHeader);
			if (tokenFromRequest == null)
				tokenFromRequest = cat.getParser().getHeader(AuthProperties.legacyAuthTokenHeader);
			if (tokenFromRequest == null)
				tokenFromRequest = cat.getParser().getHeader(AuthProperties.alternateAuthTokenHeader);
			if (tokenFromRequest == null) {
				tokenFromRequest = cat.getParser().getParameter((new StringBuilder("@")).append(AuthProperties.authToken)
						.toString());
				// A match at index 0 does not count, because the test is "> 0".
				tokenFromUrl = cat.getParser().getUrl().indexOf((new StringBuilder("@")).append(AuthProperties.authToken)
						.toString()) > 0;
			}
			if (tokenFromRequest == null) {
				tokenFromRequest = extractAtUser(cat);
				if (tokenFromRequest != null)
					tokenFromUrl = true;
			}
		}
		if (tokenFromRequest == null)
			tokenFromRequest = ctc.options.comment;
		if (userAttr != null && !TextUtil.isEmpty(user)) {
			String users[] = splitPatterns(userAttr);
			okUser = StringUtil.isIncluded(user, users);
		}
		// user is assigned only from the session, so a non-empty user means cat is not null here.
		if (roles != null && !okUser && !TextUtil.isEmpty(user)) {
			for (int i = 0; i < roles.length; i++)
				if (cat.isSet(roles[i])) {
					okUser = true;
					break;
				}

		}
		// Tokens must match exactly, with case.
		if (tokenAttr != null && !okUser && !TextUtil.isEmpty(tokenFromRequest)) {
			for (int i = 0; i < tokenAttr.length; i++)
				if (tokenFromRequest.equals(tokenAttr[i])) {
					okUser = true;
					break;
				}

		}
		if (!okUser) {
			// The scripts run in a clean forked context with copied options and no encoding, so
			// they cannot change the caller's options.
			Context cll = ctc.forkCleanContext(ctc.currentCallback(), ctc.stream, ctc.outStream);
			cll.options = ConnectionConfig.copyOf(ctc.options);
			cll.options.encoding = null;
			ScriptContext cat2 = new ScriptCallContext(cll);
			String scriptPathValue = NameUtil.toForwardSlashes(resourcePath);
			String fileNamePath = NameUtil.toForwardSlashes(ctc.options.fileName);
			// Strips the file-name length from the front; for example, "/app/www/a.rsb" with
			// fileName "/app/www" gives "/a.rsb".
			if (scriptPathValue.indexOf(fileNamePath) != -1 && fileNamePath.length() < scriptPathValue.length()) {
				scriptPathValue = scriptPathValue.substring(fileNamePath.length());
			}
			// First authorization pass, for a user already known to the session, marked
			// isWebServerUser "true".
			if (!StringUtil.isEmpty(RequestSession.authorizationScript) && !StringUtil.isEmpty(user)) {
				ResultRow req = cat2.getResult();
				req.set(AuthProperties.user, user);
				req.set(AuthProperties.password, "");
				if (cat != null) {
					req.set(AuthProperties.method, method);
					req.set(AuthProperties.ipAddress, cat.getParser().getRemoteAddress());
				} else {
					req.set(AuthProperties.method, method);
				}
				req.set(AuthProperties.script, scriptPathValue);
				req.set(AuthProperties.authToken, tokenFromRequest);
				req.set(AuthProperties.allowedUsers, userAttr);
				req.set(AuthProperties.allowedRoles, roleAttr);
				req.set(AuthProperties.isWebServerUser, "true");
				// Only the first returned row counts, and only allow equal to "true", ignoring
				// case, grants access.
				ResultRow objs[] = cat2.evaluateTwo(RequestSession.authorizationScript, req, cat2.getParent());
				if (objs != null && objs.length > 0) {
					ResultRow result = objs[0];
					String allow = result.get(AuthProperties.allow);
					resolvedUser = result.get(AuthProperties.errorMessage);
					resolvedRole = result.get(AuthProperties.errorCode);
					if (allow != null && allow.equalsIgnoreCase("true")) {
						okUser = true;
					}
				}
				// A denied user is dropped, so the later steps treat the request as anonymous and
				// a refusal ends in 401 rather than 403.
				if (!okUser) {
					user = null;
				}
			}
			if (!okUser) {
				String pwd = "";
				String userName = user;
				String authScheme = "";
				if (cat != null) {
					Attribute httpHeaders = ctc.getItem("_httpheaders");
					String header = httpHeaders.getValue("Authorization");
					if (header != null && header.length() > 0) {
						// "Basic x" splits into scheme and info; the decoded info splits at the
						// first colon, so "ann:pw:x" gives user "ann" and password "pw:x". Bearer
						// info becomes the password with an empty user. Other schemes keep the
						// session user.
						String headerParts[] = header.split(" ");
						if (headerParts.length > 1) {
							authScheme = headerParts[0];
							String authInfo = headerParts[1];
							if (authScheme.toLowerCase().equals("basic")) {
								userName = NameUtil.decryptText(authInfo);
								int colonIndex = userName.indexOf(':');
								if (colonIndex >= 0) {
									pwd = userName.substring(colonIndex + 1);
									userName = userName.substring(0, colonIndex);
								}
							} else if (authScheme.toLowerCase().equals("bearer")) {
								pwd = authInfo;
								userName = "";
							}
						}
					}
				}
				// Authentication alone never sets okUser; a success only fixes the user that the
				// next authorization pass checks.
				if (!StringUtil.isEmpty(RequestSession.authenticationScript)
						&& (!TextUtil.isEmpty(userName) || !TextUtil.isEmpty(tokenFromRequest))) {
					ResultRow req = cat2.getResult();
					req.set(AuthProperties.user, userName);
					req.set(AuthProperties.password, pwd);
					req.set(AuthProperties.authMethod, authScheme);
					req.set(AuthProperties.authToken, tokenFromRequest);
					req.set(AuthProperties.authTokenFromUrl, (new StringBuilder()).append(tokenFromUrl).toString());
					ResultRow objs[] = cat2.evaluateTwo(RequestSession.authenticationScript, req, cat2.getParent());
					if (objs != null && objs.length > 0) {
						ResultRow result = objs[0];
						String allow = result.get(AuthProperties.allow);
						resolvedUser = result.get(AuthProperties.errorMessage);
						resolvedRole = result.get(AuthProperties.errorCode);
						if (allow != null && allow.equalsIgnoreCase("true")) {
							if (cat != null)
								user = cat.getCurrentUser();
							// The session's user is kept only when NameUtil.isEqual matches it to
							// the script's user; otherwise the script's user wins.
							if (TextUtil.isEmpty(user))
								user = result.get(AuthProperties.user);
							else if (!NameUtil.isEqual(user, result.get(AuthProperties.user)))
								user = result.get(AuthProperties.user);
						}
					}
				}
				// Second authorization pass, marked isWebServerUser "false"; it is the only way
				// this branch can grant access.
				if (!StringUtil.isEmpty(RequestSession.authorizationScript)
						&& (!TextUtil.isEmpty(user) || !TextUtil.isEmpty(tokenFromRequest))) {
					ResultRow req = cat2.getResult();
					req.set(AuthProperties.user, user);
					req.set(AuthProperties.password, "");
					if (cat != null) {
						req.set(AuthProperties.method, method);
						req.set(AuthProperties.ipAddress, cat.getParser().getRemoteAddress());
					} else {
						req.set(AuthProperties.method, method);
					}
					req.set(AuthProperties.script, scriptPathValue);
					req.set(AuthProperties.allowedUsers, userAttr);
					req.set(AuthProperties.allowedRoles, roleAttr);
					req.set(AuthProperties.isWebServerUser, "false");
					ResultRow objs[] = cat2.evaluateTwo(RequestSession.authorizationScript, req, cat2.getParent());
					if (objs != null && objs.length > 0) {
						ResultRow result = objs[0];
						String allow = result.get(AuthProperties.allow);
						resolvedUser = result.get(AuthProperties.errorMessage);
						resolvedRole = result.get(AuthProperties.errorCode);
						if (allow != null && allow.equalsIgnoreCase("true"))
							okUser = true;
					}
				}
			}
		}
		// A granted, named user becomes the default value of the "" item.
		if (okUser && !TextUtil.isEmpty(user)) {
			TemplateAttributes users = (TemplateAttributes) ctc.items.get("");
			users.defaultValue = user;
		}
		if (mode != 1 && !okUser && cat != null) {
			Attribute headers = ctc.getItem("_httpheaders");
			String authScheme = "Basic";
			if (authSchemeFilter != null)
				authScheme = authSchemeFilter.evaluate(ctc);
			// The header depends on the authscheme filter, which defaults to Basic: Basic adds a
			// realm, "" sets an empty header, Negotiate and Digest are sent as they are, and any
			// other value sets no header.
			if (StringUtil.equalsIgnoreCaseDefault(authScheme, "Basic"))
				headers.setValue("WWW-Authenticate", "Basic realm=\"Secure Area\"");
			if (StringUtil.equalsIgnoreCaseDefault(authScheme, ""))
				headers.setValue("WWW-Authenticate", "");
			if (StringUtil.equalsIgnoreCaseDefault(authScheme, "Negotiate"))
				headers.setValue("WWW-Authenticate", "Negotiate");
			if (StringUtil.equalsIgnoreCaseDefault(authScheme, "Digest"))
				headers.setValue("WWW-Authenticate", "Digest");
			Attribute httpCode = ctc.getItem("_response");
			// 401 when no user is known, 403 when a known user was refused.
			if (TextUtil.isEmpty(user)) {
				httpCode.setValue("statuscode", "401");
				httpCode.setValue("statusdescription", "Unauthorized.");
				cat.getEvaluator().setStatus(401, "Unauthorized.");
			} else {
				httpCode.setValue("statuscode", "403");
				httpCode.setValue("statusdescription", "Forbidden.");
				cat.getEvaluator().setStatus(403, "Forbidden.");
			}
		}
		return okUser;
	}

	
	public String getResolvedUser() {
		return resolvedUser;
	}

	public String getResolvedRole() {
		return resolvedRole;
	}

	@Override
	public void visit(XmlElement xml) throws ContextualException {
		// Removing the ElseNode keeps accept's child loop from running it together with the
		// authorized children.
		if (xml.handler instanceof ElseNode) {
			element.removeChild(xml);
			fallback = (ElseNode) xml.handler;
		}
	}

	public static String extractAtUser(SessionContext cat) {
		if (cat == null)
			return null;
		String relativePath = null;
		String path = cat.getParser().getPath().substring(cat.getParser().getBasePath().length());
		if (path.length() > 1) {
			String parts[] = path.split("/");
			for (int i = 0; i < parts.length; i++)
				if (parts[i].startsWith("@") && parts[i].length() > 1) {
					relativePath = parts[i].substring(1);
					break;
				}

		}
		return relativePath;
	}

	/**
	 * Returns null for an empty list. When the list holds a backslash, the two splits are
	 * interleaved as list1[0], list2[0], list1[1], list2[1] and so on; slots past twice the
	 * shorter length stay null.
	 */
	private static String[] splitPatterns(String list) {
		if (StringUtil.isEmpty(list))
			return null;
		String list1[] = StringUtil.split(list, true, new char[0], true, true);
		if (list.indexOf('\\') < 0)
			return list1;
		String list2[] = StringUtil.split(list, true, new char[0], true, true, true);
		String list3[] = new String[list1.length + list2.length];
		for (int i = 0; i < list1.length; i++)
			if (i < list2.length) {
				list3[i * 2] = list1[i];
				list3[i * 2 + 1] = list2[i];
			}

		return list3;
	}

	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * Overrides the path that isAuthorized reports to the authorization script.
	 */
	public void setResourcePath(String scriptPath) {
		resourcePath = scriptPath;
	}

}
