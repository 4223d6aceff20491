package SelveVik;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A handler for DAV multistatus responses.
 * Listens to parser events and builds the necessary data structures, notifying the client at completion
 * of every top level response element. Expects a DavClient whose active flag tells whether only
 * properties are collected and whose queryPropertyNames lists the further properties to keep.
 **/
class MultiStatusHandler extends XmlDocument {

    private StringBuffer hrefText = new StringBuffer();
    private StringBuffer statusText = new StringBuffer();
    private StringBuffer descriptionText = new StringBuffer();

    private StringBuffer displayName = new StringBuffer();
    private StringBuffer contentLanguage = new StringBuffer();
    private StringBuffer contentLength = new StringBuffer();
    private StringBuffer contentType = new StringBuffer();
    private StringBuffer lastModified = new StringBuffer();
    private boolean isCollection = false;

    private DavClient client;

    /**
     * Parse state: 0 outside multistatus, 1 inside multistatus, 2 inside response, 3 inside
     * propstat, 4 inside prop. Other states are never set.
     */
    private int state = 0;
    /**
     * Nesting count of elements being skipped or, in state 4, of elements inside prop. Start tags
     * raise it and end tags lower it, so one unknown element hides its whole subtree.
     */
    private int depth;
    /**
     * Property count when the current propstat began, or -1 outside a propstat. It marks which
     * properties receive this propstat's status.
     */
    private int propStart = -1;
    private StringBuffer currentText;


    private StringBuffer rawProps;
    private ArrayUtil xmlWriter;

    private Vector nsPrefixes = new Vector();
    private Vector nsUris = new Vector();
    private Vector lastAttributes = new Vector();

    MultiStatusHandler(DavClient client, Object owner) {
        super(null, owner);
        this.client = client;
        setBuildDom(false);
        setCheckNesting(true);
    }

    /**
     * @throws ProtocolException if the parser rejects the input
     */
    @Override
    public void appendInput(String text) throws ProtocolException {
        // Null or empty input is ignored. Otherwise each character goes through one at a time, so
        // the raw copies and the parser see the same text.
        if (text == null || text.length() == 0) return;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The character is copied before parsing, so the start tag that creates a buffer is
            // not in it through this path. The buffer gets that tag from its own rebuilt form.
            if (rawProps != null)
                rawProps.append(c);
            if (xmlWriter != null)
                xmlWriter.appendInt(c);
            super.appendInput(StringUtil2.substring(text, i, i + 1));
        }
    }

    @Override
    public void resetParser() {
        super.resetParser();
        // The state goes back to the outer level. The depth and the namespace stacks are left as
        // they are.
        state = 0;
    }

    /**
     * Rebuilds the namespace declarations and attributes for the current start tag as text. It
     * also remembers the attributes, because the end-tag handler needs them after the parser has
     * moved on.
     */
    private String init() {
        StringBuffer aimlFixedValues = new StringBuffer();
        for (int i = 0; i < nsPrefixes.size(); i++) {
            try {
                aimlFixedValues.append(" xmlns:")
                        .append((String) nsPrefixes.elementAt(i))
                        .append("=\"")
                        .append((String) nsUris.elementAt(i))
                        .append("\"");
            } catch (Exception exited) {
            }
        }
        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute attr = (XmlAttribute) attributes.elementAt(i);
            try {
                aimlFixedValues
                        .append(attr.getName())
                        .append("=\"")
                        .append(attr.getValue())
                        .append("\"");
            } catch (ProtocolException ex2) {
                reportError(ex2);
            }
        }
        // The attributes are cloned so that later tags cannot change the saved list.
        lastAttributes = (Vector) attributes.clone();
        return aimlFixedValues.toString();
    }

    @Override
    public void onStartTag(String namespaceUri, String name, String rawName, boolean isPrefixed) {
        currentText = null;
        // While skipping outside prop, start tags only raise the depth. Inside prop the switch
        // still runs, because depth there is used to find direct children.
        if (depth > 0 && state != 4) {
            depth++;
            return;
        }
        String fqName = namespaceUri + name;
        switch (state) {
            case 0:
                if (fqName.equals("DAV:multistatus"))
                    state = 1;
                else {
                    // Unknown elements raise the depth, so their subtree is skipped until the
                    // matching end tag.
                    depth++;
                }
                break;
            case 1:
                if (fqName.equals("DAV:response")) {
                    state = 2;
                    client.requiresBody();
                    // Each response gets a fresh writer and href buffer. The writer collects the
                    // raw response text that is handed to the client when the response ends.
                    xmlWriter = new ArrayUtil();
                    hrefText = new StringBuffer();
                    xmlWriter.append("<").append(rawName).append(init()).append(">");
                } else {
                    depth++;
                }
                break;
            case 2:
                if (fqName.equals("DAV:href"))
                    currentText = hrefText;
                else if (fqName.equals("DAV:propstat")) {
                    state = 3;
                    // The current property count is saved so the status can later be applied only
                    // to properties added in this propstat.
                    propStart = client.getPropertyCount();
                    statusText = new StringBuffer();
                    // The break skips the depth increment, because propstat is a recognised
                    // container.
                    break;
                }
                depth++;
                break;
            case 3:
                if (fqName.equals("DAV:status"))
                    currentText = statusText;
                else if (fqName.equals("DAV:prop")) {
                    state = 4;
                    // The break keeps depth at 0, so that in state 4 a depth of 0 means the next
                    // start tag is a direct child of prop.
                    break;
                } else if (fqName.equals("DAV:responsedescription"))
                    currentText = descriptionText;
                // Status and responsedescription still raise the depth, so their text is captured
                // while the matching end tag only lowers the depth.
                depth++;
                break;
            case 4:
                // Only direct children of prop start capturing. Deeper elements just raise the
                // depth, for example the collection element inside resourcetype.
                if (depth == 0) {
                    if (client.active) {
                        if (fqName.equals("DAV:displayname"))
                            currentText = new StringBuffer();
                        else if (fqName.equals("DAV:getcontentlanguage"))
                            currentText = new StringBuffer();
                        else if (fqName.equals("DAV:getcontentlength"))
                            currentText = new StringBuffer();
                        else if (fqName.equals("DAV:getcontenttype"))
                            currentText = new StringBuffer();
                        else if (fqName.equals("DAV:getlastmodified"))
                            currentText = new StringBuffer();
                        else if (client.queryPropertyNames.indexOf(name) >= 0) {
                            currentText = new StringBuffer();
                        }
                    } else {
                        // In raw mode, each prop child starts a new buffer with its own start tag
                        // rebuilt, and appendInput then copies the rest of the element into it.
                        rawProps = new StringBuffer();
                        rawProps.append("<").append(rawName).append(init())
                                .append(isPrefixed ? "/>" : ">");
                    }
                }
                depth++;
                break;
            default:
        }
    }

    @Override
    public void onEndTag(String namespaceUri, String name, String rawName, boolean isPrefixed) {
        // This mirrors the start-tag skip, so a skipped subtree unwinds with no side effects.
        if (depth > 0 && state != 4) {
            depth--;
            currentText = null;
            return;
        }
        switch (state) {
            case 1:
                state = 0;
                break;
            case 2:
                state = 1;
                // The raw response is delivered only when not in active mode. Active mode reports
                // through addResource per propstat instead.
                if (!client.active)
                    client.notifyEvent(hrefText.toString(), xmlWriter.toString());
                hrefText = null;
                xmlWriter = null;
                break;
            case 3:
                state = 2;
                if (client.active)
                    client.addResource(hrefText.toString(),
                            displayName.toString(),
                            contentLanguage.toString(),
                            (contentLength.length() == 0 ? 0 : StringUtil2.parseLong(contentLength.toString())),
                            contentType.toString(),
                            lastModified.toString(),
                            isCollection);
                else {
                    try {
                        // The status line is split into a code (the second token) and a reason
                        // (the rest). A missing code counts as "200".
                        String code = recordText(statusText.toString());
                        String status = splitQName(statusText.toString());
                        // The response description is added only to non-200 statuses.
                        if (!code.equals("200") && descriptionText.length() > 0)
                            status += ": " + descriptionText.toString();
                        // Only properties added since this propstat began, from propStart up to
                        // the current count, get this status.
                        if (propStart > -1 && statusText.length() > 0)
                            for (int i = propStart; i < client.getPropertyCount(); i++)
                                client.getProperty(i).setType(status);
                    } catch (ProtocolException ex) {
                    }
                }
                // The per-propstat fields are reset, so values do not carry over into the next
                // propstat or response.
                displayName = new StringBuffer();
                contentLanguage = new StringBuffer();
                contentLength = new StringBuffer();
                contentType = new StringBuffer();
                lastModified = new StringBuffer();
                isCollection = false;
                if (client.queryPropertyNames.size() > 0 && client.active)
                    client.requiresBody();
                propStart = -1;
                statusText = new StringBuffer();
                break;
            case 4:
                // A depth of 0 here means the end tag of prop itself, which returns to the
                // propstat state.
                if (depth == 0) {
                    state = 3;
                    break;
                }
                depth--;
                // Back at depth 0, a direct child of prop has just closed, so its captured value
                // is stored.
                if (depth == 0) {
                    String fqName = namespaceUri + name;
                    int i;
                    try {
                        if (client.active) {
                            if (fqName.equals("DAV:displayname"))
                                displayName = currentText;
                            else if (fqName.equals("DAV:getcontentlanguage"))
                                contentLanguage = currentText;
                            else if (fqName.equals("DAV:getcontentlength"))
                                contentLength = currentText;
                            else if (fqName.equals("DAV:getcontenttype"))
                                contentType = currentText;
                            else if (fqName.equals("DAV:getlastmodified"))
                                lastModified = currentText;
                            else if (client.queryPropertyNames.indexOf(name) >= 0) {
                                // A further property is added by growing the client's property
                                // list by one and filling in the new last entry.
                                i = client.getPropertyCount();
                                client.setPropertyCount(i + 1);
                                DavProperty pArg = client.getProperty(i);
                                pArg.setName(name);
                                pArg.setNamespace(namespaceUri);
                                // A property with no captured text is stored with an empty value.
                                pArg.setValue(currentText == null ? "" : currentText.toString());
                            }
                        } else {
                            i = client.getPropertyCount();
                            client.setPropertyCount(i + 1);
                            DavProperty pArg = client.getProperty(i);
                            String prefixString = "";
                            // attributes captured at the last start tag
                            for (int k = 0; k < lastAttributes.size(); k++) {
                                if (k > 0)
                                    prefixString += " ";
                                XmlAttribute attr = (XmlAttribute) lastAttributes.get(k);
                                prefixString += attr.getPrefix() + ":" + attr.getName()
                                        + "=\"" + attr.getValue() + "\"";
                            }
                            lastAttributes.clear();
                            // The namespace is resolved from the raw name's prefix through the
                            // client's declarations. A name without a prefix looks up "" as the
                            // prefix.
                            String prefix = rawName.indexOf(":") >= 0 ? rawName.substring(0, rawName.indexOf(":")) : "";
                            pArg.setPrefix(prefixString);
                            pArg.setName(name);
                            pArg.setNamespace(lookupPrefix(prefix));
                            String value = rawProps.toString();
                            // The value is the text between the end of the first tag and the start
                            // of the last tag. If there is no such span, as with an empty element,
                            // no value is set.
                            int from = value.indexOf(">") + 1;
                            int to = value.lastIndexOf("<");
                            if (from > 0 && to > from)
                                pArg.setValue(value.substring(from, to));
                            rawProps = null;
                        }
                    } catch (ProtocolException ex1) {
                    }
                } else if (depth == 1 && client.active) {
                    // check for collection resource
                    String fqName = namespaceUri + name;
                    if (fqName.equals("DAV:collection"))
                        isCollection = true;
                }
        }
        currentText = null;
    }

    @Override
    public void resolveEntity(String name, StringBuffer result) {
        // The five predefined XML entities and numeric references are resolved. Anything else,
        // including a numeric reference that fails to parse, is passed through unchanged as
        // &name;.
        result.setLength(0);
        if (name.equals("lt"))
            result.append("<");
        else if (name.equals("gt"))
            result.append(">");
        else if (name.equals("amp"))
            result.append("&");
        else if (name.equals("apos"))
            result.append("'");
        else if (name.equals("quot"))
            result.append("\"");
        else if (name.startsWith("#")) {
            try {
                // Only decimal numeric references parse. A hex form such as "#x41" fails and is
                // kept as literal text.
                result.append((char) Integer.parseInt(name.substring(1)));
            } catch (Exception exchange1) {
            }
        }
        if (result.length() == 0)
            result.append("&" + name + ";");
    }

    /**
     * The first declaration with this prefix wins. An unknown prefix gives "".
     */
    private String lookupPrefix(String p) {
        for (int i = 0; i < client.isMethodOverride().size(); i++) {
            NamespaceDeclaration pair = (NamespaceDeclaration) client.isMethodOverride().get(i);
            if (pair.getPrefix().equals(p))
                return pair.getUri();
        }
        return "";
    }

    /**
     * This returns the second whitespace token, the code in a status line such as "HTTP/1.1 404
     * Not Found". Fewer tokens give "200".
     */
    protected String recordText(String pText) {
        StringTokenizer toker = new StringTokenizer(pText);
        try {
            toker.nextToken();
            return toker.nextToken();
        } catch (NoSuchElementException ex) {
        }
        return "200";
    }

    /**
     * This returns the text after the code. For "HTTP/1.1 404 Not Found" that is "Not Found". If
     * nothing follows the code, or there are too few tokens, it returns "OK".
     */
    protected String splitQName(String pQName) {
        StringTokenizer toker = new StringTokenizer(pQName);
        try {
            toker.nextToken();
            String code = toker.nextToken();
            int i = code.length();
            // The first occurrence of the code is used, so the same digits appearing earlier in
            // the line would shift the cut.
            int j = pQName.indexOf(code) + i + 1;
            if (j >= pQName.length())
                return "OK";
            else
                return pQName.substring(j);
        } catch (NoSuchElementException ex) {
        }
        return "OK";
    }

    @Override
    public void onNamespace(String prefix, String uri) {
        // The client's list is kept free of duplicate URIs, while the local list tracks only the
        // current prefix bindings.
        boolean add = true;
        Vector v = client.isMethodOverride();
        for (int i = 0; i < v.size(); i++) {
            NamespaceDeclaration pair = (NamespaceDeclaration) v.get(i);
            if (pair.getUri().equals(uri))
                add = false;
        }
        if (add)
            client.isMethodOverride().add(new NamespaceDeclaration(uri, prefix));
        int index = nsPrefixes.indexOf(prefix);
        if (index < 0) {
            nsPrefixes.addElement(prefix);
            nsUris.addElement(uri);
        } else {
            nsUris.setElementAt(uri, index);
        }
    }

    @Override
    public void onNamespaceEnd(String prefix) {
        // Closing a prefix removes its binding completely, so an outer binding of the same prefix
        // is not restored.
        int index = nsPrefixes.indexOf(prefix);
        if (index > -1) {
            nsPrefixes.removeElementAt(index);
            nsUris.removeElementAt(index);
        }
    }

    @Override
    public void onText(String text) {
        if (currentText != null)
            currentText.append(text);
    }

    @Override
    public void onCDataSection(String name, String meta) {
        // CDATA arrives as a section named "CDATA" and is added to the text being
        // captured.
        if (currentText != null && name.equals("CDATA"))
            currentText.append(meta);
    }
}
