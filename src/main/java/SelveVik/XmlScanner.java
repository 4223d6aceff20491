/*
 * Scans XML text with a character-driven state machine: appendInput and appendChars add text to a
 * buffer, and scanLoop advances pos through it, sending text, tag, namespace, comment,
 * processing-instruction, CDATA and doctype events to a listener when one was given. Each state
 * loop returns at the end of the added text and the next call resumes in the saved state, so input
 * can arrive in chunks; validateEnd flushes trailing text and checks the end state. Nesting checks
 * track open tags and namespace scopes; with BuildDOM, start tags also become XmlNode trees walked
 * by findNode and selectNode. Character classes come from a shared flag table copied per instance
 * before any change.
 */
package SelveVik;

import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Settings not handled in getConfigValue, the charset, the stored exception checked after scans
 * and close notification all go through the superclass.
 */
public class XmlScanner extends CryptoConfigBase {

    // Matches XML attributes in processing instructions. Matches 'attr' and "attr"
    private static RegexMatcher attributePattern = new RegexMatcher("(\\w*)=(\"|')?((?:(?<=')[^']*)|(?:(?<=\")[^\"]*)|[\\w]*)\\2?");
    /**
     * Per-character class bits indexed by UTF-16 code unit: 0x1 whitespace, 0x2 may start a name,
     * 0x4 may continue a name. The static block fills it once; because the array is public and
     * shared by all instances, per-instance changes go to a copy made by copyFlags.
     */
    public static final byte[] charFlags = new byte[65536];
    /**
     * The table the scanner reads while scanning; it stays the shared charFlags until copyFlags
     * replaces it with a private copy, after which setExtraNameChars, setExtraWhitespace and
     * setAllowLeadingDigit change only this instance.
     */
    private byte[] activeFlags = charFlags;

    // Parser state
    private int state = 0;

    /**
     * Interns tag and attribute names taken from buffer ranges; reset replaces it with a new pool.
     */
    private StringPool textBuilder = null;
    /**
     * Qualified name of the last start tag; an empty element such as <a/> reuses it as its end-tag
     * name, and startElement compares it with SCRIPT.
     */
    private String tagName = null;
    /**
     * Name of the attribute whose value is being read; readAttribute clears it once the attribute
     * is stored.
     */
    private String attrName = null;
    /**
     * Holds the input, and every position field indexes into it. With fullInput false,
     * compactBuffer cuts consumed text from its front and rebases the positions.
     */
    protected StringBuilder buffer = null;

    /**
     * When set, start tags push their name and open a namespace scope, end tags must match the
     * last open name, xmlns attributes become declarations, and validateEnd rejects unclosed
     * elements or input with no markup. setBuildDom(true) turns it on.
     */
    private boolean nestingCheck = false;
    /**
     * When set, each start tag adds an XmlNode under currentNode, text is appended to the open
     * node, and closeCurrent is allowed.
     */
    private boolean buildDom = false;

    // Private settings
    private boolean fullInput = true;
    /**
     * In strict mode (see isLenient), a '<' not followed by a name-start character, '/', '?' or
     * '!' raises error 204 instead of being read as text.
     */
    private boolean checkLt = true;
    /**
     * Makes isLenient true even with nesting checks on, which skips the checks on attribute-name
     * characters, stray '<' and entity names.
     */
    private boolean allowReserved = false;
    /**
     * Set when text reaches a '<'; under nesting checks validateEnd raises 205 while it is still
     * false, then clears it for the next check.
     */
    private boolean seenMarkup = false;
    /**
     * Lets a comment end at "--" followed by whitespace and lets further '-' characters follow
     * "--" in state 31 instead of raising error 204.
     */
    private boolean htmlComments = false;

    /**
     * Stack of open start-tag names, filled only under nesting checks; its top must equal each end
     * tag's name.
     */
    protected Vector openTags = null;
    /**
     * Namespace declarations grouped by element scope; readTagName opens a scope, endElement
     * closes it, and prefix lookups search it.
     */
    private ScopedItems nsStack;
    /**
     * Declarations collected for the current element, or the selected node's list after
     * selectNode.
     */
    protected Vector namespaces = null;
    /**
     * When false, declarations still reach nsStack and the listener but are not added to the
     * namespaces list.
     */
    private boolean recordNs = true;

    // XPath state
    private String currentPath = "";

    // Whether the selected path is replaced by the node's own path
    private boolean resolveXPath = true;

    // Attributes of the current element
    protected Vector attributes = null;
    /**
     * First top-level node; appendNode hands later top-level nodes to the end of its sibling
     * chain.
     */
    protected XmlNode rootNode = null;
    /**
     * Open element while parsing with BuildDOM, or the node chosen by selectNode; relative paths
     * in findNode start here.
     */
    protected XmlNode currentNode = null;

    /**
     * Last non-empty string given to setExtraNameChars.
     */
    private String extraNameChars;
    private String extraWhitespace;

    // Last XPath lookup cache
    private XmlNode lastNode;
    /**
     * Path whose result is held in lastNode; findNode reuses it only for a repeated path starting
     * with '/'. New input, closeCurrent and a start tag after a failed lookup clear it.
     */
    private String lastPath;

    // Allow bad prefixes
    private int badPrefixFlags = 0x3;

    // Flush pending text at each newline
    private boolean normalizeNewlines = true;

    // <script> special handling
    private boolean inScript = false;

    // Don't strip whitespace
    private boolean preserveWhitespace = false;
    /**
     * With preserveWhitespace, lets whitespace between a start tag and an end tag that follows
     * directly be reported as text rather than ignorable whitespace.
     */
    private boolean allowNodeSplit = true;
    /**
     * When set, findAttribute raises error 107 for a missing name instead of returning an empty
     * string.
     */
    private boolean errorOnEmptyAttr = false;

    // Parser document state

    // Global scanning position and beginning of text token
    private int pos = 0;
    /**
     * Start of the current raw token. compactBuffer keeps the buffer from here (or from earlier
     * pending text) and rebases every position relative to it.
     */
    private int tokenStart;
    /**
     * End of the current raw token, set just past a construct before its handler runs, so
     * getRawText covers that construct inside listener callbacks.
     */
    private int tokenEnd;
    /**
     * Characters removed from the buffer's front so far; CurrentElementOffset adds it to tagStart
     * to give a position in the whole input.
     */
    private int bufferOffset;

    // Pending character data range
    private int textStart;
    /**
     * Exclusive end of pending character data; textStart >= textEnd means nothing is pending.
     */
    private int textEnd;

    // Tag name or attribute name
    private int nameStart;
    /**
     * Exclusive end of the current name range, which is also reused for attribute values, comment
     * bodies, and processing-instruction and declaration text.
     */
    private int nameEnd;

    // Current entity reference range
    private int refStart;
    /**
     * Exclusive end of the entity name being read; refStart points just after its '&'.
     */
    private int refEnd;
    /**
     * Builds an attribute value that holds references: the text before each reference followed by
     * its expansion. getValueText appends the tail after the last one.
     */
    private StringBuffer entityBuf = new StringBuffer();
    /**
     * True once the current attribute value has passed a reference, so getValueText returns
     * entityBuf instead of a plain slice; readAttribute clears it.
     */
    private boolean inEntity = false;
    /**
     * Position of the '<' of the latest tag, comment or instruction; stored in new nodes and
     * reported by CurrentElementOffset.
     */
    private int tagStart;

    private XmlScannerListener listener = null;
    /**
     * When set, scanTo calls checkException after each scan.
     */
    private boolean checkPending = true;
    private boolean allowLeadingDigit = false;
    /**
     * When set, '&' in text and in quoted values is an ordinary character; unquoted values still
     * go through the reference states.
     */
    private boolean entityAsText = false;

    /**
     * Without nesting checks, false makes the names given to onStartTag and onEndTag lose their
     * prefix; the qualified name is still passed as tagName.
     */
    protected boolean entityExpansion = true;
    /**
     * When set, readReference does not call the listener's onResolveEntity.
     */
    private boolean evalEntityDisabled = false;

    /**
     * When set, attributes are passed to onAttribute instead of being stored, the attributes list
     * is not replaced at each '<', and processing-instruction attributes are not cleared
     * afterwards.
     */
    private boolean cacheContent = false;
    /**
     * The value 1 makes readReference decode the predefined and numeric references even without
     * BuildDOM.
     */
    private int stringProcessing = 0;
    /**
     * Set from an encoding pseudo-attribute found in a processing instruction.
     */
    private String encoding = "";

    /**
     * Split names of open start tags, pushed by resolveElement so the matching end tag can reuse
     * the split and its namespace; addCustomNamespace updates entries in it while elements are
     * open.
     */
    private Stack<ServerAddress> prefixStack = new Stack<ServerAddress>();
    /**
     * Checked before each character in scanLoop; when set the parser resets and the scan returns.
     */
    private boolean stopRequested = false;

    /**
     * When false, attribute names are not split into prefix and local name, xmlns attributes are
     * stored as ordinary attributes, and findNode passes false on to node selection.
     */
    private boolean namespaceAware = true;
    /**
     * When set, comments and processing instructions also become nodes, getRoot skips past them to
     * the first element, and closing a top-level element leaves no current node.
     */
    private boolean buildTree = false;

    // Last tag event: 0 none, 1 start tag, 2 end tag
    private int lastEvent = 0;

    static {
        // Bit 0x1 marks the five whitespace characters: space, tab, newline, carriage return and
        // form feed.
        charFlags[' '] |= 0x1;
        charFlags['\t'] |= 0x1;
        charFlags['\n'] |= 0x1;
        charFlags['\r'] |= 0x1;
        charFlags['\f'] |= 0x01;
        // 0x6 sets both the name-start and the name-continue bit, here for ':', '_', ASCII letters
        // and the ranges that follow.
        charFlags[':'] |= 0x6;
        charFlags['_'] |= 0x6;
        for (int i = 'A'; i <= 'Z'; i++) charFlags[i] |= 0x6;
        for (int j = 'a'; j <= 'z'; j++) charFlags[j] |= 0x6;
        for (int k = 192; k <= 214; k++) charFlags[k] |= 0x6;
        for (int l = 216; l <= 246; l++) charFlags[l] |= 0x6;
        for (int i1 = 248; i1 <= 767; i1++) charFlags[i1] |= 0x6;
        for (int j1 = 880; j1 <= 893; j1++) charFlags[j1] |= 0x6;
        for (int k1 = 895; k1 <= 8191; k1++) charFlags[k1] |= 0x6;
        for (int l1 = 8204; l1 <= 8205; l1++) charFlags[l1] |= 0x6;
        for (int i2 = 8304; i2 <= 8591; i2++) charFlags[i2] |= 0x6;
        for (int j2 = 11264; j2 <= 12271; j2++) charFlags[j2] |= 0x6;
        for (int k2 = 12289; k2 <= 55295; k2++) charFlags[k2] |= 0x6;
        for (int l2 = 63744; l2 <= 64975; l2++) charFlags[l2] |= 0x6;
        for (int i3 = 65008; i3 <= 65533; i3++) charFlags[i3] |= 0x6;
        // Characters given only 0x4 may continue a name but not start one: '-', '.', the digits
        // and the ranges below. So "1a" is not read as a tag name unless setAllowLeadingDigit is
        // used.
        charFlags['-'] |= 0x4;
        charFlags['.'] |= 0x4;
        charFlags[183] |= 0x4;
        for (int j3 = '0'; j3 <= '9'; j3++) charFlags[j3] |= 0x4;
        for (int k3 = 768; k3 <= 879; k3++) charFlags[k3] |= 0x4;
        for (int l3 = 8255; l3 <= 8256; l3++) charFlags[l3] |= 0x4;
    }


    /**
     * Tests the name-start bit of the shared table, so characters added through the per-instance
     * setters do not count here.
     */
    static boolean isLeadingDigitChar(char c) {
        return (charFlags[c] & 2) != 0;
    }


    /**
     * Tests the name-continue bit of the shared table; per-instance changes are not seen.
     */
    static boolean isNameChar(char c) {
        return (charFlags[c] & 4) != 0;
    }

    /**
     * A listener that is not a XmlScannerListener is ignored, and every callback then does nothing.
     */
    public XmlScanner(Object listener, Object owner) {
        // The owner goes to the superclass.
        super(owner);
        if (listener instanceof XmlScannerListener)
            this.listener = (XmlScannerListener) listener;
        // init creates the collections that reset clears, so it has to run before any input is
        // scanned.
        init();
    }

    /**
     * Drops buffers, collections and tree before passing the flag on; only init, called from the
     * constructor, creates them.
     */
    @Override
    public void onCloseChanged(boolean isClosed) {
        // Release the parse buffers and the tree
        this.openTags = null;
        this.nsStack = null;
        this.attributes = null;
        this.namespaces = null;
        this.textBuilder = null;
        this.rootNode = null;
        this.currentNode = null;
        this.buffer = null;
        super.onCloseChanged(isClosed);
    }

    /**
     * Takes effect at the next character scanLoop examines; resetParser, called there, clears the
     * flag again.
     */
    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Without buildTree only elements enter the top-level chain, so rootNode is returned as it is.
     */
    public XmlNode getRoot() {
        if (buildTree) {
            // The tree may start with comment or PI nodes; skip to the first element
            XmlNode returnNode = rootNode;
            while (returnNode != null && !returnNode.isElement()) {
                returnNode = returnNode.getNextSibling();
            }
            return returnNode;
        }
        return rootNode;
    }

    /**
     * A bare setting returns its current value as text; one with a value stores it and returns an
     * empty string. XContents, RawText and CurrentElementOffset only read, HasXPath only
     * evaluates, and unmatched names go to the superclass.
     */
    @Override
    protected String getConfigValue(ConfigSetting attr) throws ProviderException {
        if (attr.matchesName("IgnoreBadAttributePrefixes")) {
            if (attr.isBare()) return "" + isIgnoreBadAttrPrefixes();
            else setIgnoreBadAttrPrefixes(attr.getBoolean());
        } else if (attr.matchesName("IgnoreBadElementPrefixes")) {
            if (attr.isBare()) return "" + isIgnoreBadElemPrefixes();
            else setIgnoreBadElemPrefixes(attr.getBoolean());
        } else if (attr.matchesName("CacheContent")) {
            // This setting reads and writes fullInput, not the cacheContent field.
            if (attr.isBare()) return "" + isFullInput();
            else setFullInput(attr.getBoolean());
        } else if (attr.matchesName("DisableEvalEntityEvent")) {
            if (attr.isBare()) return "" + isEvalEntityDisabled();
            else setEvalEntityDisabled(attr.getBoolean());
        } else if (attr.matchesName("HTMLComments")) {
            if (attr.isBare()) return "" + htmlComments;
            else htmlComments = attr.getBoolean();
        } else if (attr.matchesName("ResolveXPathOnSet")) {
            if (attr.isBare()) return "" + resolveXPath;
            else resolveXPath = attr.getBoolean();
        } else if (attr.matchesName("CustomNamespace")) {
            // A value of the form prefix:uri declares a namespace; the bare form reads nothing.
            if (attr.isBare()) return "";
            else addCustomNamespace(attr.getValue());
        } else if (attr.matchesName("PreserveWhitespace")) {
            if (attr.isBare()) return "" + preserveWhitespace;
            else preserveWhitespace = attr.getBoolean();
        } else if (attr.matchesName("ErrorOnEmptyAttr")) {
            if (attr.isBare()) return "" + errorOnEmptyAttr;
            else errorOnEmptyAttr = attr.getBoolean();
        } else if (attr.matchesName("HasXPath") && !attr.isBare()) {
            // Reports whether the path finds a node without moving the current node.
            return "" + hasNode(attr.getValue());
        } else if (attr.matchesName("CheckPendingException")) {
            if (attr.isBare()) return "" + checkPending;
            else checkPending = attr.getBoolean();
        } else if (attr.matchesName("AllowLeadingDigit")) {
            if (attr.isBare()) return "" + isAllowLeadingDigit();
            else setAllowLeadingDigit(attr.getBoolean());
        } else if (attr.matchesName("XContents") && attr.isBare()) {
            return getContent();
        } else if (attr.matchesName("RawText") && attr.isBare()) {
            return getRawText();
        } else if (attr.matchesName("StringProcessingOptions")) {
            if (attr.isBare()) return "" + getStringProcessing();
            else setStringProcessing(attr.getInt());
        } else if (attr.matchesName("CurrentElementOffset") && attr.isBare()) {
            // With compaction tagStart is relative to the trimmed buffer, so the removed count is
            // added back: 500 removed characters and tagStart 12 report 512.
            if (!fullInput)
                return "" + (tagStart + bufferOffset);
            else
                return "" + tagStart;
        } else if (attr.matchesName("ValidateLessThanSign")) {
            if (attr.isBare()) return "" + checkLt;
            else checkLt = attr.getBoolean();
        } else if (attr.matchesName("AllowReservedCharacters")) {
            // This one answers with capitalised True or False, unlike the other boolean settings.
            if (attr.isBare()) return (allowReserved ? "True" : "False");
            else allowReserved = attr.getBoolean();
        } else if (attr.matchesName("TreatEntityAsText")) {
            if (attr.isBare()) return "" + isEntityAsText();
            else setEntityAsText(attr.getBoolean());
        } else
            return super.getConfigValue(attr);
        // Each branch that stored a value ends here with an empty result.
        return "";
    }


    protected boolean isPreserveWhitespace() {
        return preserveWhitespace;
    }


    protected void setPreserveWhitespace(boolean preserveWhitespace) {
        this.preserveWhitespace = preserveWhitespace;
    }


    protected void setAllowNodeSplit(boolean allowNodeSplit) {
        this.allowNodeSplit = allowNodeSplit;
    }


    protected boolean isEntityAsText() {
        return entityAsText;
    }


    protected void setEntityAsText(boolean entityAsText) {
        this.entityAsText = entityAsText;
    }


    protected boolean isEntityExpansion() {
        return entityExpansion;
    }


    protected void setEntityExpansion(boolean entityExpansion) {
        this.entityExpansion = entityExpansion;
    }


    protected boolean isEvalEntityDisabled() {
        return evalEntityDisabled;
    }


    protected void setEvalEntityDisabled(boolean evalEntityDisabled) {
        this.evalEntityDisabled = evalEntityDisabled;
    }


    protected boolean isCacheContent() {
        return cacheContent;
    }


    protected void setCacheContent(boolean cacheContent) {
        this.cacheContent = cacheContent;
    }


    protected int getStringProcessing() {
        return stringProcessing;
    }


    protected void setStringProcessing(int stringProcessing) {
        this.stringProcessing = stringProcessing;
    }

    // User-defined XML namespaces
    public void addCustomNamespace(String namespaceSpec) {
        // Splits at the first ':', so "p:a:b" gives prefix "p" and URI "a:b"; without a colon
        // nothing happens.
        int at = namespaceSpec.indexOf(":");
        if (at > -1) {
            String prefix = namespaceSpec.substring(0, at);
            String uri = namespaceSpec.substring(at + 1);
            NamespaceDeclaration ns = new NamespaceDeclaration(uri, prefix);

            if (recordNs) namespaces.add(ns);

            // While start tags are open the declaration does not enter nsStack; instead each
            // open-element entry whose host equals the prefix and whose prefix field is empty has
            // that field set to the URI. With no open tags it goes into the current namespace
            // scope.
            int prefixStackSize = prefixStack.size();
            if (prefixStackSize > 0) {
                // Resolve open elements that use this prefix without a namespace
                for (int i = 0; i < prefixStackSize; i++) {
                    ServerAddress server = prefixStack.get(i);
                    if (server.host.equals(prefix) && server.prefix.equals(""))
                        server.prefix = uri;
                }
            } else nsStack.addItem(ns);
        }
    }


    public boolean isResolveXPath() {
        return resolveXPath;
    }


    public void setResolveXPath(boolean resolveXPath) {
        this.resolveXPath = resolveXPath;
    }


    // No function
    public void setFileName(String path) {
    }


    public void setIgnoreBadAttrPrefixes(boolean ignore) {
        // Bit 0x1 covers attribute prefixes and 0x2 element prefixes; the default 0x3 ignores
        // both, so unknown prefixes are logged through logMessage instead of raising.
        badPrefixFlags = (ignore ? badPrefixFlags | 0x01 : badPrefixFlags & ~0x01);
    }


    public boolean isIgnoreBadAttrPrefixes() {
        return (badPrefixFlags & 0x1) != 0;
    }


    public void setIgnoreBadElemPrefixes(boolean ignore) {
        badPrefixFlags = (ignore ? badPrefixFlags | 0x02 : badPrefixFlags & ~0x02);
    }


    public boolean isIgnoreBadElemPrefixes() {
        return (badPrefixFlags & 0x2) != 0;
    }


    public void setNamespaceAware(boolean namespaceAware) {
        this.namespaceAware = namespaceAware;
    }


    public boolean isNamespaceAware() {
        return namespaceAware;
    }


    public void setBuildTree(boolean buildTree) {
        this.buildTree = buildTree;
    }


    public boolean isBuildTree() {
        return buildTree;
    }


    public void setRecordNamespaces(boolean recordNamespaces) {
        recordNs = recordNamespaces;
    }


    /**
     * tokenEnd is set before a handler runs and tokenStart moved up after it, so within a listener
     * callback this is the text of the construct being reported, starting at its '<'.
     */
    public String getRawText() {
        return StringUtil.slice(buffer, tokenStart, tokenEnd);
    }


    /**
     * Empty when nothing is pending.
     */
    public String getCharacterText() {
        return (textEnd > textStart ? StringUtil.slice(buffer, textStart, textEnd) : "");
    }


    /**
     * Also used for comment, declaration and CDATA marker text, which share the name range.
     */
    public String getNameText() {
        return StringUtil.slice(buffer, nameStart, nameEnd);
    }


    /**
     * Inside a value that had references, appends the unread tail to entityBuf and returns the
     * whole. Example a="x&amp;y" with BuildDOM: entityBuf holds "x&" when the closing quote
     * arrives, the tail "y" is added, giving "x&y".
     */
    public String getValueText() {
        if (inEntity) {
            if (nameStart < nameEnd)
                entityBuf.append(StringUtil.slice(buffer, nameStart, nameEnd));
            return entityBuf.toString();
        }
        return (nameEnd > nameStart ? StringUtil.slice(buffer, nameStart, nameEnd) : "");
    }


    public String getSlice(int start, int end) {
        return StringUtil.slice(buffer, start, end);
    }

    /**
     * Creates the collections once; reset only clears them, so the constructor must call this
     * before reset.
     */
    private void init() {
        openTags = new Vector();
        nsStack = new ScopedItems();
        attributes = new Vector();
        namespaces = new Vector();
        reset();
    }

    /**
     * Returns to the text state with every position at zero, a fresh buffer and name pool, and the
     * charset back to utf-8; the collections are cleared in place.
     */
    private void reset() {
        state = 0;
        inScript = false;
        tagName = attrName = "";
        tagStart = pos = tokenStart = tokenEnd = bufferOffset =
                textStart = textEnd = nameStart = nameEnd = refStart = refEnd = 0;
        openTags.clear();
        nsStack.reset();
        rootNode = currentNode = null;
        attributes.clear();
        namespaces.clear();
        textBuilder = new StringPool();
        buffer = new StringBuilder();
        setCharset("utf-8");
        lastEvent = 0;
    }


    /**
     * Linear search by full name where the first match wins; a missing name gives "" unless
     * errorOnEmptyAttr is set.
     */
    String findAttribute(String name) throws ProviderException {
        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute2 attr = (XmlAttribute2) attributes.elementAt(i);
            if (attr.getName().equals(name))
                return (attr.getValue());
        }
        if (errorOnEmptyAttr)
            throw new ProviderException(107, "Attribute does not exist.");
        else
            return "";
    }

    /**
     * Needs BuildDOM and a current node, else error 210. Deep removes the current node from its
     * parent and moves up (to null at top level); otherwise only its children are dropped. The
     * path cache is cleared because the cached node may be gone.
     */
    public void closeCurrent(boolean deep) {
        if (buildDom && currentNode != null) {
            if (deep) {
                if (currentNode.getParent() == null)
                    currentNode = null;
                else {
                    XmlNode temp = currentNode.getParent();
                    temp.removeChild(currentNode);
                    currentNode = temp;
                }
            } else currentNode.clearChildren();
            lastNode = null;
            lastPath = "";
        } else {
            throw new ProviderException(210, "BuildDOM must have been enabled when parsing the file");
        }
    }

    public String getAttributeValue(String attrName) throws ProviderException {
        return findAttribute(attrName);
    }

    /**
     * Finishes a chunked parse: flushes trailing text and applies the end checks, including the
     * check for a missing tree.
     */
    public void endParsing() throws ProviderException {
        validateEnd(true);
    }

    public void writeText(String text) throws ProviderException {
        appendInput(text);
    }

    public void restart() throws ProviderException {
        resetParser();
    }

    public boolean matchesXPath(String xpath) throws ProviderException {
        return hasNode(xpath);
    }

    /**
     * Same as selectNode except that a missing tree gives false instead of error 210.
     */
    public boolean evaluatePath(String path) {
        if (path == null || path.equals("") || path.equals("."))
            return false;
        if (getRoot() == null)
            return false;
        return selectNode(path);
    }

    public void setFullInput(boolean fullInput) {
        this.fullInput = fullInput;
    }

    public boolean isFullInput() {
        return fullInput;
    }

    public Vector getAttributes() {
        return attributes;
    }


    void addAttribute(String localName, String prefix, String value, String namespaceUri) {
        attributes.add(new XmlAttribute2(localName, prefix, value, namespaceUri));
    }

    /**
     * Returns a fresh empty Vector when no node is current.
     */
    public Vector getChildren() {
        if (currentNode == null)
            return new Vector();
        else
            return currentNode.getChildren();
    }

    /**
     * Error 202 for an index outside 0..count-1; the list is the current element's or the selected
     * node's.
     */
    public NamespaceDeclaration getNamespace(int index) throws ProviderException {
        checkNamespaceIndex(index);
        return (NamespaceDeclaration) namespaces.elementAt(index);
    }


    void checkNamespaceIndex(int index) throws ProviderException {
        if (index < 0 || index >= namespaces.size())
            throw new ProviderException(202, "Invalid NamespaceIndex.");
    }

    public Vector getNamespaces() {
        return namespaces;
    }

    public int getNamespaceCount() {
        return namespaces.size();
    }

    public String getExtraNameChars() {
        // Null becomes "" for callers.
        return (extraNameChars == null ? "" : extraNameChars);
    }


    /**
     * Null or empty leaves both the table and the stored string unchanged. Each character gets
     * both name bits on this instance's copy; bits are only added, so earlier extra characters
     * stay in effect after a new call.
     */
    public void setExtraNameChars(String extraNameChars) {
        if (extraNameChars == null || extraNameChars.length() == 0)
            return;

        copyFlags();
        for (int i = 0; i < extraNameChars.length(); i++)
            activeFlags[extraNameChars.charAt(i)] |= 6;

        this.extraNameChars = extraNameChars;
    }


    public String getExtraWhitespace() {
        return (extraWhitespace == null ? "" : extraWhitespace);
    }


    /**
     * Adds the whitespace bit to each character on this instance's copy; as with name characters,
     * earlier additions are never removed.
     */
    public void setExtraWhitespace(String extraWhitespace) {
        if (extraWhitespace == null || extraWhitespace.length() == 0)
            return;

        copyFlags();
        for (int i = 0; i < extraWhitespace.length(); i++)
            activeFlags[extraWhitespace.charAt(i)] |= 1;

        this.extraWhitespace = extraWhitespace;
    }


    public boolean isAllowLeadingDigit() {
        return allowLeadingDigit;
    }


    public void setAllowLeadingDigit(boolean allowLeadingDigit) {
        // Copies the table first. The loop runs from '0' up to ':' exclusive, setting or clearing
        // the name-start bit on the ten digits.
        copyFlags();
        for (int i = '0'; i < ':'; i++)
            activeFlags[i] = (byte) (allowLeadingDigit ? (activeFlags[i] | 2) : (activeFlags[i] & ~2));

        this.allowLeadingDigit = allowLeadingDigit;
    }


    public boolean isNormalizeNewlines() {
        return normalizeNewlines;
    }


    public void setNormalizeNewlines(boolean normalizeNewlines) {
        this.normalizeNewlines = normalizeNewlines;
    }


    /**
     * Turning it on forces nesting checks and full input, which getContent and getNodeValueText
     * need; turning it off disables full input, allowing compaction, but leaves nesting checks as
     * they were.
     */
    public void setBuildDom(boolean buildDom) {
        this.buildDom = buildDom;
        if (buildDom) {
            nestingCheck = true;
            fullInput = true;
        } else
            fullInput = false;
    }


    public void setCheckNesting(boolean checkNesting) {
        nestingCheck = checkNesting;
    }


    public int getPosition() {
        return pos;
    }


    /**
     * Always discards earlier state before parsing.
     */
    public void parseFragment(String text, boolean finished) throws ProviderException {
        parseInput(text, finished, true);
    }


    /**
     * Forces BuildDOM, scans the text, applies the end checks (finished decides whether a missing
     * tree is an error), then makes the top-level node current through requireNode("/"), which
     * raises if no tree exists.
     */
    public void parseInput(String text, boolean finished, boolean reset) throws ProviderException {
        if (reset) resetParser();
        setBuildDom(true);
        appendInput(text);
        validateEnd(finished);
        requireNode("/");
    }


    /**
     * Clears the path cache since new input may add nodes.
     */
    public void appendInput(String text) throws ProviderException {
        lastPath = "";

        // Keep the whole input when it must stay addressable; otherwise drop consumed text first
        if (fullInput)
            buffer.append(text);
        else {
            // Compaction happens before the append, so only text consumed by earlier scans is
            // removed.
            compactBuffer();
            buffer.append(text);
        }

        // Scans exactly the new characters from the current position; pos 40 with 10 added
        // characters scans to 50.
        int existing = text.length();
        scanTo(pos + existing);
    }


    /**
     * Null input or a negative offset is ignored without error; a count past the array end is
     * clipped, so length 10, offset 6, count 8 appends 4 characters.
     */
    public void appendChars(char[] input, int offset, int count) throws ProviderException {
        if (input == null || offset < 0)
            return;

        lastPath = "";
        if (offset + count > input.length)
            count = input.length - offset;

        if (fullInput)
            buffer.append(input, offset, count);
        else {
            compactBuffer();
            buffer.append(input, offset, count);
        }

        lastPath = "";
        scanTo(pos + count);
    }


    /**
     * Pending text is flushed as text before everything is cleared, so a listener still receives
     * characters read since the last markup; the stored exception, the stop flag and the markup
     * flag are reset too.
     */
    public void resetParser() {
        // In text or after a tag, characters since textStart have been read without textEnd
        // moving, so textEnd is brought up to pos for the flush.
        if ((textStart >= textEnd) && (state == 8 || state == 0 || state == 14))
            textEnd = pos;
        onDelete(0);
        reset();
        currentPath = "";
        lastPath = "";
        lastNode = null;
        setException(null);
        stopRequested = seenMarkup = false;
    }


    /**
     * Flushes pending text with trailing whitespace as ignorable, then raises in order: 206 for
     * open elements, 210 when BuildDOM is on, the chunk is final and nothing is current, 205 for
     * ending in any state but text or after-tag, and 205 when nesting checks saw no '<'.
     */
    void validateEnd(boolean finalChunk) throws ProviderException {
        tokenEnd = pos;
        // Same catch-up as in resetParser so trailing text is included in the flush.
        if ((textStart >= textEnd) && (state == 8 || state == 0 || state == 14))
            textEnd = pos;
        onDelete(2);
        if (nestingCheck && (openTags.size() > 0))
            throw new ProviderException(206, "Document contains unbalanced elements.");
        if (buildDom && finalChunk && (currentNode == null))
            throw new ProviderException(210, "DOM tree unavailable: no XML markup was found in input text.");
        if (state != 0 && state != 8)
            throw new ProviderException(205, "Invalid end state for parser.");
        if (nestingCheck && !seenMarkup)
            throw new ProviderException(205, "no XML markup was found in input text.");
        seenMarkup = false;
    }


    /**
     * Slices level..position of the current node, where endElement sets position just past the end
     * tag. Empty without fullInput, since the offsets point into a buffer that compaction trims.
     */
    public String getNodeValueText() {
        return currentNode != null && fullInput
                ? getSubstring(currentNode.level, currentNode.position)
                : "";
    }


    /**
     * Slices kind..mark; endElement sets mark to the end tag's '<', or to kind for an empty
     * element, whose content is then empty.
     */
    public String getContent() {
        return currentNode != null && fullInput
                ? getSubstring(currentNode.kind, currentNode.mark)
                : "";
    }


    public String getSubstring(int start, int end) {
        return StringUtil.slice(buffer, start, end);
    }


    public String getNodeStartText() {
        return currentNode == null ? "" : currentNode.getLocalName();
    }


    public String getNodeEndText() {
        return currentNode == null ? "" : currentNode.getNamespaceUri();
    }


    public String getParentText() {
        return currentNode == null || currentNode.getParent() == null
                ? ""
                : currentNode.getParent().getLocalName();
    }


    public int getNodeOffset() {
        return currentNode == null ? 0 : currentNode.size();
    }


    public String getNodeLabel() {
        return currentNode == null ? "" : currentNode.getPrefix();
    }


    public String getNodeString() {
        return currentNode == null ? "" : currentNode.getText();
    }


    public String getCurrentPath() {
        return currentPath;
    }


    /**
     * Does not move the current node, though findNode still updates the path cache.
     */
    public boolean hasNode(String xpath) {
        if (xpath == null || xpath.equals("") || xpath.equals("."))
            return false;
        if (getRoot() == null)
            return false;
        return findNode(xpath) != null;
    }


    public XmlNode getCurrentNode() {
        return currentNode;
    }


    /**
     * Absolute paths start at getRoot, relative ones at currentNode or, with nothing selected, at
     * getRoot. Steps are split on '/' with quoting enabled and handed to the start node's
     * selectNode along with the namespace and tree flags.
     */
    public XmlNode findNode(String path) {
        // Absolute paths are cached
        if (!path.equals(lastPath) || !lastPath.startsWith("/")) {
            lastPath = path;
            boolean absolute = false;
            if (path.startsWith("/")) {
                absolute = true;
                path = path.substring(1);
            }
            XmlNode root = null;

            root = absolute || currentNode == null ? getRoot() : currentNode;

            DelimitedTokenizer items = new DelimitedTokenizer(path, "/");
            items.setQuoting(true);
            // When the tokenizer gives no steps, the start node itself is the result; a null start
            // leaves null.
            if (items.hasMoreTokens() && root != null)
                root = root.selectNode(items, absolute, namespaceAware, buildTree);
            lastNode = root;
        }

        return lastNode;
    }


    /**
     * Empty and "." are accepted silently; anything else must select a node or raises 207.
     */
    public void requireNode(String xpath) throws ProviderException {
        if (xpath == null || xpath.equals("") || xpath.equals("."))
            return;
        if (!selectNode(xpath))
            throw new ProviderException(207, "Invalid XPath.");
    }


    /**
     * On success the scanner's attributes and namespaces refer to the node's lists, so the
     * attribute and namespace getters then read the selected element; with resolveXPath,
     * currentPath stores the node's own path instead of the query. On failure nothing changes.
     */
    public boolean selectNode(String path) {
        if (path == null || path.equals("") || path.equals("."))
            return false;
        if (getRoot() == null)
            throw new ProviderException(210, "DOM tree unavailable (set BuildDOM to true and reparse).");

        XmlNode newTag = findNode(path);
        if (newTag != null) {
            currentNode = newTag;
            attributes = currentNode.attributes;
            namespaces = currentNode.namespaces;
            if (resolveXPath) path = newTag.getPath();
            currentPath = path;
        }
        return newTag != null;

    }

    public void setNodeValue(String value) {
        if (currentNode != null)
            currentNode.setText(value);
    }


    /**
     * Reads this instance's table, so extra whitespace characters count.
     */
    protected boolean isSpaceChar(char c) {
        return (activeFlags[c] & 0x1) != 0;
    }


    /**
     * Strict checks apply only with nesting checks on and reserved characters not allowed.
     */
    private boolean isLenient() {
        return !nestingCheck || allowReserved;
    }


    /**
     * Empty strings are dropped without touching the ranges. Otherwise the text is reported, added
     * to the open node, and both token and text ranges are marked consumed.
     */
    private void recordText(String s) {
        if (s.length() <= 0)
            return;

        onText(s);
        if (buildDom && currentNode != null)
            currentNode.appendText(s);
        tokenStart = tokenEnd;
        textStart = textEnd;
    }


    // Flushes the pending character data: 0 as text, 1 as ignorable,
    // 2 with trailing whitespace ignorable, 3 without trailing whitespace
    private void onDelete(int action) {
        // With nothing pending, textStart moves up to pos so the next run starts here, except
        // after a tag when whitespace is not preserved.
        if (textStart >= textEnd) {
            if (preserveWhitespace || state != 8)
                textStart = pos;
            return;
        }
        switch (action) {
            case 1:
                onIgnorable(getCharacterText());
                break;

            case 3:
                // Trims trailing whitespace, reports the rest, and returns without consuming the
                // trimmed part, which stays pending and joins the next run. Pending "hi \n"
                // reports "hi" and leaves " \n".
                int end = textEnd;
                while (end > textStart && (activeFlags[buffer.charAt(end - 1)] & 0x1) != 0) end--;
                if (end > textStart) {
                    String prefix = StringUtil.slice(buffer, textStart, end);
                    onText(prefix);
                    tokenStart = tokenEnd;
                    if (buildDom && currentNode != null)
                        currentNode.appendText(prefix);
                }
                textStart = end;
                return;

            case 0:
                String value = getCharacterText();
                onText(value);
                if (buildDom && currentNode != null)
                    currentNode.appendText(value);
                break;

            // Without preserveWhitespace, trailing whitespace is split off and reported as
            // ignorable: "abc  " gives text "abc" then ignorable "  ". With it, everything is
            // text.
            case 2:
                end = textEnd;
                if (!preserveWhitespace) {
                    while (end > textStart && (activeFlags[buffer.charAt(end - 1)] & 0x1) != 0) end--;
                }
                if (end > textStart) {
                    String prefix = StringUtil.slice(buffer, textStart, end);
                    onText(prefix);
                    if (buildDom && currentNode != null)
                        currentNode.appendText(prefix);
                }
                if (end < textEnd)
                    onIgnorable(StringUtil.slice(buffer, end, textEnd));
                break;
        }
        // Cases 0, 1 and 2 consume the whole range.
        tokenStart = tokenEnd;
        textStart = textEnd;
    }


    /**
     * Appends the expansion of the five predefined names or of a numeric reference to entityBuf;
     * any other name appends nothing, which readReference takes as the cue to keep the reference
     * as written.
     */
    private void decodeEntity(StringBuilder input, int tokenStart, int end, StringBuffer entityBuf) {
        int length = end - tokenStart;
        if (length == 2 && input.charAt(tokenStart) == 'l' && input.charAt(tokenStart + 1) == 't') {
            // &lt;
            entityBuf.append('<');
        } else if (length == 2 && input.charAt(tokenStart) == 'g' && input.charAt(tokenStart + 1) == 't') {
            // &gt;
            entityBuf.append('>');
        } else if (length == 3 && input.charAt(tokenStart) == 'a'
                && input.charAt(tokenStart + 1) == 'm'
                && input.charAt(tokenStart + 2) == 'p') {
            // &amp;
            entityBuf.append('&');
        } else if (length == 4 && input.charAt(tokenStart) == 'a'
                && input.charAt(tokenStart + 1) == 'p'
                && input.charAt(tokenStart + 2) == 'o'
                && input.charAt(tokenStart + 3) == 's') {
            // &apos;
            entityBuf.append('\'');
        } else if (length == 4 && input.charAt(tokenStart) == 'q'
                && input.charAt(tokenStart + 1) == 'u'
                && input.charAt(tokenStart + 2) == 'o'
                && input.charAt(tokenStart + 3) == 't') {
            // &quot;
            entityBuf.append('"');
        } else if (length > 0 && input.charAt(tokenStart) == '#') {
            // "#65" gives 'A'; an 'x' after '#' selects parseHex. The int is cast to char, so only
            // its low 16 bits survive. Parse errors and an index past the buffer are swallowed,
            // leaving nothing appended.
            try {
                if (input.charAt(tokenStart + 1) == 'x')
                    entityBuf.append((char) (int) StringUtil.parseHex(StringUtil.slice(input, tokenStart + 2, end)));
                else
                    entityBuf.append((char) Integer.parseInt(StringUtil.slice(input, tokenStart + 1, end)));
            } catch (Exception x) {
            }
        }
    }


    /**
     * Expands predefined and numeric references only under BuildDOM or string processing 1;
     * otherwise, or for other names, the result is '&' plus the name plus ';' when ';' ended it,
     * so "&amp;" without BuildDOM stays "&amp;". The listener may then replace the result.
     */
    private String readReference(char next) {
        StringBuffer entityBuf = new StringBuffer(16);
        if (buildDom || stringProcessing == 1)
            decodeEntity(buffer, refStart, refEnd, entityBuf);
        if (entityBuf.length() == 0) {
            String entityName = getSlice(refStart, refEnd);
            // In strict mode a name with invalid characters raises 204; the character named in the
            // message is the one before refStart, the '&'.
            if (isLenient() == false && StringUtil.hasInvalidChars(entityName)) {
                throw new ProviderException(204, "Unescaped character " +
                        buffer.charAt(refStart - 1) +
                        " in the XML");
            }
            entityBuf.append('&');
            entityBuf.append(entityName);
            if (next == ';')
                entityBuf.append(next);
        }
        if (evalEntityDisabled == false)
            resolveEntity(getSlice(refStart, refEnd), entityBuf);
        return (entityBuf.toString());
    }


    /**
     * Resets nameStart so attribute scanning starts after the name. Under nesting checks the scope
     * opens before attributes are read, so this tag's xmlns attributes land in its own scope.
     */
    private void readTagName() {
        tagName = textBuilder.intern(buffer, nameStart, nameEnd);
        nameStart = pos;
        attrName = "";
        if (nestingCheck) {
            nsStack.beginScope();
            openTags.addElement(tagName);
        }
    }


    /**
     * nameStart moves past the name; the value states start their ranges from here.
     */
    private void readAttrName() {
        attrName = textBuilder.intern(buffer, nameStart, nameEnd);
        nameStart = pos;
    }


    /**
     * Under nesting checks and namespace awareness, a name starting with "xmlns" becomes a
     * declaration: "xmlns" gives prefix "" and "xmlns:p" gives "p", with the value as URI.
     * Otherwise the attribute goes to onAttribute when cacheContent is set, or to the attributes
     * list.
     */
    private void readAttribute() {
        if (nestingCheck && namespaceAware && attrName.startsWith("xmlns")) {
            String prefix = "";
            // This local pos is the colon index and shadows the scan position.
            int pos = attrName.indexOf(":");
            if (pos > 0) prefix = StringUtil.sliceFrom(attrName, pos + 1);
            String namespace = getNameText();

            // Store namespace
            NamespaceDeclaration newNs = new NamespaceDeclaration(namespace, prefix);
            if (recordNs) namespaces.add(newNs);
            nsStack.addItem(newNs);

            // The prefix on any currently parsed attributes needs to be resolved
            for (int i = 0; i < attributes.size(); i++) {
                XmlAttribute2 attr = ((XmlAttribute2) (attributes.get(i)));
                if (attr != null)
                    if (prefix.equals(attr.getPrefix())) attr.setNamespace(namespace);
            }

            onNamespace(prefix, namespace);
        } else if (cacheContent)
            onAttribute(attrName, getValueText());
        else {
            // Store normal attribute
            ServerAddress addr;
            // An unknown-prefix error from parseAttrName is caught here, so the attribute is kept
            // under a ServerAddress built from its whole name rather than stopping the parse.
            try {
                if (namespaceAware) addr = parseAttrName(attrName);
                else addr = new ServerAddress(attrName);
            } catch (ProviderException px) {
                addr = new ServerAddress(attrName);
            }
            addAttribute(addr.name, addr.prefix, addr.host, getValueText());
        }

        // Prepare for next attribute
        attrName = "";
        nameStart = pos;

        // Stop processing entities, entityBuf remains active for the next getValueText() call
        inEntity = false;
    }


    /**
     * Start and end both fire with mockTag true; the end reuses tagName and its content range is
     * empty.
     */
    private void finishEmptyElement() throws ProviderException {
        startElement(true);
        endElement(true);
    }


    /**
     * Names of length six are compared case-insensitively with SCRIPT; from then until the
     * matching end tag, start tags are read as text (see state 1).
     */
    private void startElement(boolean mockTag) throws ProviderException {
        if (tagName.length() == 6) {
            if (StringUtil.equalsIgnoreCase("SCRIPT", tagName))
                inScript = true;
        }
        if (buildDom || nestingCheck) {
            ServerAddress ref;
            // Under nesting checks the name is split and its prefix resolved, raising 202 for an
            // unknown prefix unless element prefix errors are ignored.
            if (nestingCheck)
                ref = resolveElement(tagName, true);
            else
                ref = new ServerAddress((entityExpansion ? tagName : stripPrefix(tagName)));
            onStartTag(ref.prefix, ref.name, tagName, mockTag);
            if (buildDom) {
                // The node gets the tag start and the position after '>'. It receives the current
                // attributes list, which the text loop replaces with a new Vector at the next '<'
                // unless cacheContent is set.
                XmlNode node = new XmlNode(currentNode, ref, attributes, namespaces, tagStart, pos);
                appendNode(node);
                currentNode = node;
                // A lookup that found nothing is forgotten, since the new node might match it.
                if (lastNode == null && lastPath != null && lastPath.length() > 0) lastPath = "";
            }
        } else
            onStartTag("", entityExpansion ? tagName : stripPrefix(tagName), tagName, mockTag);
        tokenStart = tokenEnd;
        lastEvent = 1;
    }


    /**
     * Pending text is flushed as text before the end event. A real end tag takes its name from
     * nameStart..nameEnd; an empty element reuses tagName.
     */
    private void endElement(boolean mockTag) throws ProviderException {
        onDelete(0);
        String tagName = mockTag ? this.tagName : textBuilder.intern(buffer, nameStart, nameEnd);
        if (inScript) {
            if (tagName.equalsIgnoreCase("SCRIPT"))
                inScript = false;
        }

        if (buildDom || nestingCheck) {
            ServerAddress ref;
            if (nestingCheck)
                ref = resolveElement(tagName, false);
            else
                ref = new ServerAddress((entityExpansion ? tagName : stripPrefix(tagName)));
            if (buildDom && currentNode != null) {
                // Offsets read later by getNodeValueText and getContent.
                currentNode.position = pos;
                if (mockTag)
                    currentNode.mark = currentNode.kind;
                else
                    currentNode.mark = tagStart;
                // With preserveWhitespace and no text, whitespace-only content becomes the node's
                // text, so "<a>  </a>" gets "  " when that run was reported as ignorable. Content
                // with any other character is left alone.
                if (preserveWhitespace && ((currentNode.getText().length() == 0)) && currentNode.mark > currentNode.kind) {
                    boolean needSet = true;
                    for (int i = currentNode.kind; (needSet && i < currentNode.mark); i++) {
                        if ((activeFlags[buffer.charAt(i)] & 0x1) == 0) needSet = false;
                    }
                    String text = getSubstring(currentNode.kind, currentNode.mark);
                    if (needSet) currentNode.setText(text);
                }
            }
            XmlNode startNode = currentNode == null ? null : currentNode.getParent();
            onEndTag(ref.prefix, ref.name, tagName, mockTag);
            // Moves back to the parent. At top level the closed element stays current unless
            // buildTree is set, in which case nothing is current and the next top-level node goes
            // to the sibling chain.
            if (buildDom && startNode != null) currentNode = startNode;
            if (buildDom && buildTree) {
                if (startNode == null) currentNode = null;
            }
            if (nestingCheck) {
                // A name differing from the last open one raises 201, as in <a><b></a>.
                if (!(!openTags.isEmpty() && tagName.equals(openTags.lastElement())))
                    throw new ProviderException(201, "Unbalanced element tag: " + tagName);
                openTags.removeElementAt(openTags.size() - 1);
                // Each declaration of the closing scope gets an end event before the scope is
                // dropped.
                List localNs = nsStack.getCurrent();
                if (localNs != null) {
                    NamespaceDeclaration nextNs = null;
                    for (int i = 0; i < localNs.size(); i++) {
                        nextNs = (NamespaceDeclaration) (localNs.get(i));
                        onNamespaceEnd(nextNs.getUri());
                    }
                }
                nsStack.endScope();
            }
        } else
            onEndTag("", entityExpansion ? tagName : stripPrefix(tagName), tagName, mockTag);
        nameStart = pos;
        tokenStart = tokenEnd;
        lastEvent = 2;
    }


    /**
     * Under an open node the new node becomes its child. At top level the first node becomes
     * rootNode and later ones are handed to the last node of rootNode's sibling chain, found by
     * walking the chain each time.
     */
    private void appendNode(XmlNode newNode) {
        if (currentNode != null) currentNode.addChild(newNode);
        else {
            if (rootNode == null) rootNode = newNode;
            else {
                XmlNode child = rootNode;
                while (child.getNextSibling() != null) {
                    child = child.getNextSibling();
                }
                child.appendChild(newNode);
            }
        }

    }


    /**
     * Text before the comment is flushed first. The body excludes the markers, so "<!--hi-->"
     * reports "hi". With buildTree it also becomes a node.
     */
    private void readComment() {
        onDelete(0);
        String comment = getNameText();
        onComment(comment);
        if (buildTree) appendNode(new LabeledNode(currentNode, comment, tagStart, pos));
        tokenStart = tokenEnd;
    }


    /**
     * The text runs from after "<?" to before "?>", so "<?xml version='1.0'?>" gives "xml
     * version='1.0'". Pairs after the first space become attributes the listener can read through
     * getAttributes during onProcessingInstruction; they are cleared afterwards unless
     * cacheContent sends them to onAttribute instead.
     */
    private void readPI() {
        onDelete(0);
        String tagName = nameStart < nameEnd
                ? getSlice(nameStart, nameEnd)
                : "";

        // <?xml encoding="windows-1251"?>
        int spacePos = tagName.indexOf(" ");
        if (spacePos > -1) {
            String attrString = tagName.substring(spacePos + 1);
            // Group 1 is the name and group 3 the value without quotes; the backreference makes
            // the closing quote match the opening one.
            RegexReplacer matcher = attributePattern.matcher(attrString);
            if (matcher.isFound()) {
                String attrKey;
                String attrVal;
                do {
                    attrKey = matcher.group(1);
                    attrVal = matcher.group(3);
                    // Only encoding is remembered; the name match ignores case.
                    if (attrKey.equalsIgnoreCase("encoding")) {
                        encoding = attrVal;
                    }
                    if (cacheContent) onAttribute(attrKey, attrVal);
                    else attributes.add(new XmlAttribute2(attrKey, "", "", attrVal));
                } while (matcher.find());
            }
        }
        onProcessingInstruction(tagName);
        if (buildTree) appendNode(new NamedTreeNode(currentNode, tagName, tagStart, pos));
        if (cacheContent == false) attributes.clear();
        tokenStart = tokenEnd;
        nameStart = pos;
    }


    /**
     * Text between "<!" and ">", so "<!DOCTYPE html>" reports "DOCTYPE html".
     */
    private void readDoctype() {
        onDelete(0);
        onDoctype(getNameText());
        tokenStart = tokenEnd;
    }


    /**
     * For "<![CDATA[x]]>" the marker is "CDATA" and the content "x". Only a CDATA marker adds
     * content to the open node; other markers reach only the listener.
     */
    private void readCData() {
        String attrVal = getNameText();
        String content = "";
        if (textEnd > textStart)
            content = getCharacterText();
        onCDataSection(attrVal.trim(), content);
        if (buildDom && attrVal.equals("CDATA")) {
            if (currentNode != null) currentNode.appendText(content);
        }
        tokenStart = tokenEnd;
        textStart = nameStart = pos;
    }


    /**
     * A start tag's split name is pushed. An end tag pops and reuses the top entry when its
     * address equals the name; otherwise the name is split again and the stack is left alone.
     */
    private ServerAddress resolveElement(String tagName, boolean isStart) throws ProviderException {
        ServerAddress addr = null;
        if (isStart) {
            addr = splitQName(tagName);
            prefixStack.push(addr);
        } else {
            try {
                // An empty stack throws from peek, which is reported as error 201.
                addr = prefixStack.peek();
            } catch (Exception x) {
                throw new ProviderException(201, "Unbalanced element tag: " + tagName);
            }
            if (addr.address.equals(tagName)) prefixStack.pop();
            else addr = splitQName(tagName);
        }
        return addr;
    }


    /**
     * Only a colon after the first character splits, so ":a" keeps the whole name with an empty
     * prefix. The prefix, even when empty, is always looked up.
     */
    private ServerAddress splitQName(String tag) throws ProviderException {
        String name = tag;
        String prefix = "";
        int tagPos = name.indexOf(':');
        if (tagPos > 0) {
            name = name.substring(tagPos + 1);
            prefix = tag.substring(0, tagPos);
        }
        String namespace = lookupPrefix(prefix);
        return new ServerAddress(prefix, name, namespace, tag);
    }


    /**
     * An unknown prefix raises 202 or, when element prefix errors are ignored, is logged and
     * yields "".
     */
    private String lookupPrefix(String prefix) {
        String warningMsg;
        NamespaceDeclaration ns = nsStack.findByName(prefix);
        if (ns == null) {
            warningMsg = "Unknown element prefix (can't find namespace).";
            if (!isIgnoreBadElemPrefixes())
                throw new ProviderException(202, warningMsg);
            logMessage(202, warningMsg);
            return "";
        }
        return ns.getUri();
    }


    /**
     * Unprefixed attributes have no namespace, so no lookup is made; unknown prefixes raise 203 or
     * are logged.
     */
    private String lookupAttrPrefix(String prefix) {
        if (prefix == null || prefix.length() == 0)
            return "";

        NamespaceDeclaration ns = nsStack.findByName(prefix);
        String warningMsg;
        if (ns == null) {
            warningMsg = "Unknown attribute prefix (can't find namespace).";
            if (!isIgnoreBadAttrPrefixes())
                throw new ProviderException(203, warningMsg);

            logMessage(203, warningMsg);
            return "";
        } else
            return (ns.getUri());
    }


    /**
     * "p:a" becomes "a"; a name starting with ':' is kept whole.
     */
    private String stripPrefix(String qualifiedName) {
        int tagPos = qualifiedName.indexOf(':');
        if (tagPos > 0)
            qualifiedName = qualifiedName.substring(tagPos + 1);
        return qualifiedName;
    }


    private void compactBuffer() {
        // Drop already consumed input from the front of the buffer
        if (state == 0 && textStart < tokenStart) {
            // Currently reading text -- keep it from its start
            buffer.delete(0, textStart);
            // Pending text from 40 while tokenStart is 50 removes 40 characters and sets
            // tokenStart to 40, so the rebase below subtracts 40 and textStart becomes 0.
            bufferOffset = bufferOffset + (tokenStart = textStart);
        } else if (tokenStart > 0) {
            // Never deletes past the buffer's end.
            int deletion = (tokenStart < buffer.length() ? tokenStart : buffer.length());
            buffer.delete(0, deletion);
            bufferOffset = bufferOffset + deletion;
        }

        // Positions before the cut become 0 and the rest move down by the removed count;
        // tokenStart ends at 0.
        if (tokenStart > 0) {
            // Adjust parser location pointers
            nameStart = (nameStart < tokenStart ? 0 : (nameStart - tokenStart));
            nameEnd = (nameEnd < tokenStart ? 0 : (nameEnd - tokenStart));
            textStart = (textStart < tokenStart ? 0 : (textStart - tokenStart));
            textEnd = (textEnd < tokenStart ? 0 : (textEnd - tokenStart));
            tokenEnd = (tokenEnd < tokenStart ? 0 : (tokenEnd - tokenStart));
            pos = (pos < tokenStart ? 0 : (pos - tokenStart));
            tagStart = tagStart < tokenStart ? 0 : tagStart - tokenStart;
            refStart = refStart < tokenStart ? 0 : refStart - tokenStart;
            refEnd = refEnd < tokenStart ? 0 : refEnd - tokenStart;

            // Adjust the content start of the open current node
            if (preserveWhitespace && buildDom && currentNode != null && currentNode.mark == 0 && currentNode.kind >= tokenStart)
                currentNode.kind -= tokenStart;
            tokenStart = 0;
        }
    }


    // Splits an attribute name into prefix, local name and namespace
    private ServerAddress parseAttrName(String name) throws ProviderException {
        // The xml prefix maps to its fixed namespace without a lookup; other prefixes, including
        // none, go through lookupAttrPrefix. "xml:lang" yields prefix "xml" and local name "lang".
        String prefix = "";
        String simpleName = name;
        String namespace = "";
        int colon = name.indexOf(':');
        if (colon > 0) {
            prefix = name.substring(0, colon);
            if (prefix.equals("xml"))
                namespace = "http://www.w3.org/XML/1998/namespace";
            simpleName = name.substring(colon + 1);
        }
        if (!prefix.equals("xml"))
            namespace = lookupAttrPrefix(prefix);
        return new ServerAddress(prefix, simpleName, namespace, name);
    }


    /**
     * Runs the state machine up to count, then calls checkException when checkPending is set.
     */
    private void scanTo(int count) throws ProviderException {
        scanLoop(count);
        if (checkPending)
            checkException();
    }


    /**
     * Reads one character per outer step and advances pos first, so the current character is at
     * pos - 1 and earlier ones at pos - 2 and pos - 3. node is the exclusive end; inner loops
     * return on reaching it and keep state, so the next call resumes mid-construct. The text state
     * breaks into the loop at the bottom; other states continue.
     */
    private void scanLoop(int node) throws ProviderException {
        while (true) {
            if (stopRequested) {
                // Stopping discards all parser state, not just this scan.
                resetParser();
                return;
            }

            if (pos == node)
                return;

            char next = buffer.charAt(pos);
            pos++;
            switch (state) {
                // Character data is handled by the text loop after the switch.
                case 0:
                    break;

                case 2:
                    // pos has passed both the '<' and this character, so the '<' is at pos - 2.
                    tagStart = pos - 2;
                    // A '<' followed by anything else is text: the range restarts at the '<' and
                    // pos steps back so this character is read again in the text state. In lenient
                    // mode "a < b" keeps "< b" as text.
                    if ((activeFlags[next] & 0x2) == 0 && next != '/' && next != '?' && next != '!') {
                        // Not a tag: read the '<' as text
                        textStart = pos - 2;
                        state = 0;
                        pos--;
                        if (!isLenient() && checkLt && buffer.charAt(pos - 1) == '<')
                            throw new ProviderException(204, "Unescaped character < in the XML");
                        continue;
                    }
                    // Falls through to read the tag name starting with this same character.
                    state = 1;
                case 1:
                    while (state == 1) {
                        // Name characters are skipped; if input runs out mid-name the scan returns
                        // in state 1.
                        if ((activeFlags[next] & 0x4) != 0) {
                            if (pos == node)
                                return;
                            next = buffer.charAt(pos++);
                            continue;
                        }

                        // Collect tag name
                        tokenEnd = pos;
                        switch (next) {
                            // "<!" begins a comment, declaration or marked section; pending text
                            // is flushed first.
                            case '!':
                                // Declaration of comment, DTD, CDATA
                                nameStart = pos;
                                onDelete(0);
                                state = 22;
                                continue;

                            case '/':
                                // Possibly read closing tag
                                if (buffer.charAt(pos - 2) == '<') {
                                    state = 13;
                                    nameStart = pos;
                                    continue;
                                }
                                break;

                            case '?':
                                // Read XML Processing Instruction
                                nameStart = pos;
                                onDelete(0);
                                state = 21;
                                continue;

                            default:
                                break;
                        }
                        // Inside a script element a start-looking tag is text: the pending range
                        // is moved back and pos steps back so this character is reread in the text
                        // state. End tags take the '/' branch above first, so </script> is still
                        // recognised.
                        if (inScript) {
                            // Inside a script this is not a tag: read it as text
                            textStart--;
                            state = 0;
                            pos--;
                            continue;
                        }

                        // The name ends before the character that stopped it.
                        nameEnd = pos - 1;
                        readTagName();
                        if (next == '>') {
                            textStart = pos;
                            if (buffer.charAt(pos - 2) == '/')
                                finishEmptyElement();
                            else
                                startElement(false);
                            // After every start tag the scanner skips whitespace before reading
                            // text.
                            state = 8;
                            continue;
                        }
                        state = 3;
                    }
                    continue;

                case 3:
                    // Whitespace and '/' between attributes are skipped; a '/' just before '>' is
                    // caught below as an empty element.
                    while ((activeFlags[next] & 0x1) != 0 || next == '/') {
                        textStart = pos;
                        if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }

                    if (next == '>') {
                        tokenEnd = pos;
                        textStart = pos;
                        // In "<a b='1'/>" the '/' before '>' makes the element empty.
                        if (buffer.charAt(pos - 2) == '/')
                            finishEmptyElement();
                        else
                            startElement(false);
                        state = 8;
                        continue;
                    }
                    // In strict mode an attribute must begin with a name-start character, else
                    // 204.
                    if (!isLenient() && (activeFlags[next] & 0x2) == 0)
                        throw new ProviderException(204, "Invalid character " + next + " used as the Attribute Name");
                    nameStart = pos - 1;
                    state = 4;
                    continue;

                // The name ends at whitespace, '=', '>' or '/'. readAttrName moves nameStart past
                // the name, so setting nameEnd to pos - 1 below gives an empty value for
                // attributes without '='.
                case 4:
                    while (state == 4) {
                        boolean unquoted = (activeFlags[next] & 0x1) != 0;
                        boolean finished = next == '>';
                        boolean equals = next == '=';
                        boolean selfClose = next == '/';
                        if (!unquoted && !finished && !equals && !selfClose) {
                            if (!isLenient() && (activeFlags[next] & 0x4) == 0)
                                throw new ProviderException(204, "Invalid character " + next + " used as the Attribute Name");
                            if (pos == node)
                                return;
                            next = buffer.charAt(pos++);
                            continue;
                        }

                        nameEnd = pos - 1;
                        readAttrName();
                        // Whitespace after the name: state 5 looks for an '='.
                        if (unquoted) {
                            state = 5;
                            nameStart = pos;
                            continue;
                        }
                        if (equals) {
                            state = 6;
                            continue;
                        }
                        // Attribute without value
                        nameEnd = pos - 1;
                        readAttribute();
                        if (finished) {
                            textStart = pos;
                            if (buffer.charAt(pos - 2) == '/')
                                finishEmptyElement();
                            else
                                startElement(false);
                            state = 8;
                            continue;
                        }
                        // After '/', state 5 reads what follows.
                        state = 5;
                    }
                    continue;

                // After a name and whitespace: '=' leads to a value, '>' ends the tag, and any
                // other character means the previous attribute had no value and starts the next
                // name, so "<a b c=1>" stores b with an empty value.
                case 5:
                    while ((activeFlags[next] & 0x1) != 0) {
                        if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }

                    nameStart = pos - 1;
                    if (next == '=')
                        state = 6;
                    else if (next == '>') {
                        tokenEnd = pos;
                        nameEnd = pos - 1;
                        readAttribute();
                        if (buffer.charAt(pos - 2) == '/')
                            finishEmptyElement();
                        else
                            startElement(false);
                        state = 8;
                    } else {
                        // Next attribute without a value for this one
                        nameEnd = pos - 1;
                        readAttribute();
                        nameStart = pos - 1;
                        state = 4;
                    }
                    continue;

                // After '=', whitespace is skipped; the next character chooses the value form:
                // double or single quote, a reference, '>' (an empty value, error 204 under
                // nesting checks) or an unquoted value starting at this character.
                case 6:
                    while ((activeFlags[next] & 0x1) != 0) {
                        if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }

                    if (next == '"') {
                        state = 12;
                        nameStart = pos;
                    } else if (next == '&') {
                        state = 15;
                        refStart = pos;
                        // A value that starts with a reference builds up in entityBuf from its
                        // first character.
                        inEntity = true;
                        entityBuf.setLength(0);
                    } else if (next == '\'') {
                        state = 11;
                        nameStart = pos;
                    } else if (next == '>') {
                        if (nestingCheck)
                            throw new ProviderException(204, "Invalid XML markup.");
                        tokenEnd = pos;
                        nameEnd = pos - 1;
                        readAttribute();
                        if (buffer.charAt(pos - 2) == '/')
                            finishEmptyElement();
                        else
                            startElement(false);
                        state = 8;
                    } else {
                        nameStart = pos - 1;
                        state = 7;
                    }
                    continue;

                // An unquoted value ends at whitespace or '>' and switches to state 15 at each
                // '&'. For "<a b=c/>" the '/' before '>' is left out of the value and the element
                // is empty.
                case 7:
                    while (state == 7) {
                        boolean finished = next == '>';
                        if (next == '&') {
                            if (!inEntity) {
                                inEntity = true;
                                entityBuf.setLength(0);
                            }
                            nameEnd = pos - 1;
                            state = 15;
                            refStart = pos;
                            continue;
                        }
                        if ((activeFlags[next] & 0x1) == 0 && !finished) {
                            if (pos == node)
                                return;
                            next = buffer.charAt(pos++);
                            continue;
                        }
                        nameEnd = pos - 1;
                        boolean isSelfClosing = buffer.charAt(pos - 2) == '/';
                        if (finished && isSelfClosing)
                            nameEnd = pos - 2;
                        tokenEnd = pos;
                        readAttribute();
                        if (finished) {
                            textStart = pos;
                            if (isSelfClosing)
                                finishEmptyElement();
                            else
                                startElement(false);
                            state = 8;
                            continue;
                        }
                        state = 3;
                    }
                    continue;

                // After markup, whitespace is skipped. At the first other character the skipped
                // run is reported, unless whitespace is preserved and that character is not '<';
                // then it stays pending and joins the following text.
                case 8:
                    while ((activeFlags[next] & 0x1) != 0) {
                        if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }
                    if (next == '<' || !preserveWhitespace) {
                        // With preserveWhitespace, whitespace followed directly by "</" right
                        // after a start tag, with the '/' already in the buffer, is sent as text
                        // when node splitting is allowed, as in "<a>  </a>". Otherwise it is
                        // ignorable.
                        boolean keepTag = (preserveWhitespace && next == '<' && pos < node && buffer.charAt(pos) == '/' && (lastEvent == 1));
                        tokenEnd = pos - 1;
                        textEnd = pos - 1;
                        nameStart = pos - 1;
                        onDelete((keepTag && allowNodeSplit) ? 0 : 1);
                    }
                    state = 0;
                    // The break enters the text loop with this character, which may be the '<' of
                    // the next tag.
                    break;

                // Single-quoted value: the closing quote ends it, excluded from the value, and
                // returns to state 3; '&' goes to state 16 unless entities are text.
                case 11:
                    while (state == 11) {
                        if (next == '\'') {
                            nameEnd = pos - 1;
                            readAttribute();
                            state = 3;
                        } else if ((next == '&') && !entityAsText) {
                            if (!inEntity) {
                                inEntity = true;
                                entityBuf.setLength(0);
                            }
                            nameEnd = pos - 1;
                            refStart = pos;
                            state = 16;
                        } else {
                            if (pos == node)
                                return;
                            else
                                next = buffer.charAt(pos++);
                        }
                    }
                    continue;

                // Same as state 11 for double quotes, with state 17 for references.
                case 12:
                    while (state == 12) {
                        if (next == '"') {
                            nameEnd = pos - 1;
                            readAttribute();
                            state = 3;
                        } else if ((next == '&') && !entityAsText) {
                            if (!inEntity) {
                                inEntity = true;
                                entityBuf.setLength(0);
                            }
                            nameEnd = pos - 1;
                            refStart = pos;
                            state = 17;
                        } else {
                            if (pos == node)
                                return;
                            else
                                next = buffer.charAt(pos++);
                        }
                    }
                    continue;

                // "</" followed by a non-name-start character is text. When resuming mid-name, pos
                // - 2 is a name character, so this fallback applies only to the first character
                // after "</".
                case 13:
                    if (buffer.charAt(pos - 2) == '/' && (activeFlags[next] & 0x2) == 0) {
                        textStart--;
                        state = 0;
                        pos--;
                        continue;
                    }
                    // The end-tag name runs over name characters; input may end here and resume in
                    // state 13.
                    for (; (activeFlags[next] & 0x4) != 0; next = buffer.charAt(pos++)) {
                        if (pos == node)
                            return;
                    }
                    // Falls through to state 29 with the character that ended the name.
                    state = 29;
                    nameEnd = pos - 1;
                case 29:
                    // Whitespace after the name is skipped; the next other character fires the end
                    // tag. If it is not '>', as in "</a x>", state 18 handles the rest.
                    if ((activeFlags[next] & 0x1) == 0) {
                        tokenEnd = pos;
                        endElement(false);
                        state = next != '>' ? 18 : 8;
                    }
                    continue;

                case 14:
                    while (state == 14) {
                        // An entity name ends at the first character that is neither a name
                        // character nor '#'. For "&amp;" that is the ';', which is consumed. For
                        // "&amp x" it is the space, which is pushed back.
                        if ((activeFlags[next] & 0x4) == 0 && next != '#') {
                            tokenEnd = pos;
                            refEnd = pos - 1;
                            // Text before the '&', where textEnd was set, is flushed first.
                            onDelete(0);
                            String text = readReference(next);
                            // textEnd at pos makes recordText move textStart past the terminator.
                            textEnd = pos;
                            recordText(text);
                            state = 0;
                            if (next != ';') {
                                // A terminator other than ';' is not part of the reference:
                                // textStart and pos step back so it is read again as text.
                                textStart--;
                                pos--;
                                break;
                            }
                            continue;
                        }
                        if (pos == node)
                            return;
                        next = buffer.charAt(pos++);
                    }
                    continue;

                // Reference in an unquoted value: the text before it and its expansion are
                // appended to entityBuf, then the value continues in state 7 from after ';', or
                // from the terminator itself when it was not ';'.
                case 15:
                    while (state == 15) {
                        if ((activeFlags[next] & 0x4) == 0 && next != '#') {
                            tokenEnd = pos;
                            refEnd = pos - 1;
                            String text = readReference(next);
                            if (nameEnd > nameStart)
                                entityBuf.append(getSlice(nameStart, nameEnd));
                            entityBuf.append(text);
                            nameStart = nameEnd = refEnd;
                            state = 7;
                            if (next != ';') {
                                pos--;
                                break;
                            }
                            nameStart = pos;
                            continue;
                        }
                        if (pos == node)
                            return;
                        next = buffer.charAt(pos++);
                    }
                    continue;

                // As state 15 for single-quoted values, returning to state 11.
                case 16:
                    while (state == 16) {
                        if ((activeFlags[next] & 0x4) == 0 && next != '#') {
                            tokenEnd = pos;
                            refEnd = pos - 1;
                            String text = readReference(next);
                            entityBuf.append(getSlice(nameStart, nameEnd));
                            entityBuf.append(text);
                            nameStart = nameEnd = refEnd;
                            state = 11;
                            if (next != ';') {
                                pos--;
                                break;
                            }
                            nameStart = pos;
                            continue;
                        }
                        if (pos == node)
                            return;
                        next = buffer.charAt(pos++);
                    }
                    continue;

                // As state 15 for double-quoted values, returning to state 12.
                case 17:
                    while (state == 17) {
                        if ((activeFlags[next] & 0x4) == 0 && next != '#') {
                            tokenEnd = pos;
                            refEnd = pos - 1;
                            String text = readReference(next);
                            entityBuf.append(getSlice(nameStart, nameEnd));
                            entityBuf.append(text);
                            nameStart = nameEnd = refEnd;
                            state = 12;
                            if (next != ';') {
                                pos--;
                                break;
                            }
                            nameStart = pos;
                            continue;
                        }
                        if (pos == node)
                            return;
                        next = buffer.charAt(pos++);
                    }
                    continue;

                case 18:
                    // Characters after an end tag name: an error under nesting checks, otherwise
                    // skipped up to '>'.
                    if (nestingCheck)
                        throw new ProviderException(204, "Invalid XML markup.");
                    if (next == '>')
                        state = 0;
                    continue;

                case 19:
                    // "<!-" needs a second '-' to start a comment; otherwise the construct is read
                    // as a declaration.
                    if (next == '-') {
                        nameStart = pos;
                        state = 20;
                    } else
                        state = 23;
                    continue;

                // Comment body; a '-' may begin the closing "--".
                case 20:
                    while (state == 20) {
                        if (next == '-') {
                            state = 30;
                            break;
                        }
                        if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }
                    continue;

                // The instruction runs until "?>".
                case 21:
                    while (state == 21) {
                        if (next == '>' && buffer.charAt(pos - 2) == '?') {
                            tokenEnd = pos;
                            nameEnd = pos - 2;
                            readPI();
                            state = 8;
                            break;
                        }
                        if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }
                    continue;

                case 22:
                    // After "<!": '-' may start a comment, '[' a marked section such as CDATA, '>'
                    // ends an empty "<!>" with no event, and anything else is a declaration.
                    switch (next) {
                        case '-':
                            state = 19;
                            continue;

                        case '>':
                            textStart = pos;
                            state = 8;
                            continue;

                        case '[':
                            nameStart = pos;
                            state = 25;
                            continue;

                        default:
                            state = 23;
                            continue;
                    }

                // Declaration such as DOCTYPE: quoted strings and a bracketed part are skipped so
                // a '>' inside them does not end it; in "<!DOCTYPE a [<!ENTITY x 'y'>]>" only the
                // final '>' does.
                case 23:
                    while (state == 23) {
                        switch (next) {
                            case '"':
                                state = 27;
                                continue;

                            case '\'':
                                state = 26;
                                continue;

                            case '>':
                                tokenEnd = pos;
                                nameEnd = pos - 1;
                                readDoctype();
                                state = 8;
                                continue;

                            case '[':
                                state = 28;
                                continue;

                            default:
                                if (pos == node)
                                    return;
                                next = buffer.charAt(pos++);
                                continue;
                        }
                    }
                    continue;

                case 24:
                    while (state == 24) {
                        // The content ends at "]]>", which is excluded from it.
                        if (next == '>' && buffer.charAt(pos - 2) == ']' && buffer.charAt(pos - 3) == ']') {
                            tokenEnd = pos;
                            textEnd = pos - 3;
                            readCData();
                            state = 0;
                            break;
                        }
                        if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }
                    continue;

                // Reads the marker after "<![" until the second '['; a '>' right after ']' ends
                // the section here.
                case 25:
                    while (state == 25) {
                        if (next == '[') {
                            state = 24;
                            textStart = pos;
                            nameEnd = pos - 1;
                            break;
                        }
                        if (next == '>' && buffer.charAt(pos - 2) == ']') {
                            tokenEnd = pos;
                            nameEnd = pos - 2;
                            readCData();
                            state = 0;
                            break;
                        }
                        if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }
                    continue;

                // Quoted strings and brackets inside a declaration are skipped until their closing
                // character, then state 23 resumes.
                case 26:
                    while (state == 26) {
                        if (next == '\'')
                            state = 23;
                        else if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }
                    continue;

                case 27:
                    while (state == 27) {
                        if (next == '"')
                            state = 23;
                        else if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }
                    continue;

                case 28:
                    while (state == 28) {
                        if (next == ']')
                            state = 23;
                        else if (pos == node)
                            return;
                        else
                            next = buffer.charAt(pos++);
                    }
                    continue;

                // One '-' seen in a comment; a second means "--", anything else returns to the
                // body.
                case 30:
                    if (next == '-')
                        state = 31;
                    else
                        state = 20;
                    continue;

                case 31:
                    // HTML comment mode: more '-' keeps state 31, and whitespace right after "--"
                    // reports the comment up to the "--".
                    if (htmlComments) {
                        if (next == '-') {
                            state = buffer.charAt(pos - 2) == '-' ? 31 : 19;
                            continue;
                        }
                        // Allow out-of-spec HTML comments where "--" is followed by whitespace
                        if (Character.isWhitespace(next)) {
                            if (buffer.charAt(pos - 3) == '-' && buffer.charAt(pos - 2) == '-') {
                                tokenEnd = pos;
                                nameEnd = pos - 3;
                                readComment();
                            }
                            continue;
                        }
                    }

                    // In XML, "--" inside a comment must be followed by '>', else 204.
                    if (next != '>')
                        throw new ProviderException(204, "Invalid XML: extra characters in comment declaration.");
                    tokenEnd = pos;
                    // Excludes the closing "--" from the body.
                    nameEnd = pos - 3;
                    readComment();
                    textStart = pos;
                    state = 8;
                    continue;

                // States without a case consume characters without effect.
                default:
                    continue;
            }

            // Character data: look for the next tag or entity reference
            while (state == 0) {
                // In text only newline, '&' and '<' stop the run; other characters extend it
                // because textEnd is set only at those points.
                switch (next) {
                    case '\n':
                        // Each line is flushed through its newline; trailing whitespace, newline
                        // included, stays pending for the next run.
                        if (normalizeNewlines) {
                            tokenEnd = pos;
                            textEnd = pos;
                            onDelete(3);
                        }
                        break;

                    case '&':
                        // The text ends before the '&' and the name starts after it; the loop
                        // exits because the state changes.
                        if (!entityAsText) {
                            textEnd = pos - 1;
                            refStart = pos;
                            state = 14;
                            continue;
                        }
                        break;

                    // Pending text is flushed with trailing whitespace as ignorable, and
                    // tokenStart lands on the '<'.
                    case '<':
                        tokenEnd = pos - 1;
                        textEnd = pos - 1;
                        nameStart = pos;
                        onDelete(2);
                        state = 2;
                        seenMarkup = true;
                        // Each tag gets a new list, so nodes built earlier keep their own
                        // attributes.
                        if (cacheContent == false)
                            attributes = new Vector();
                        continue;

                    default:
                        break;
                }
                if (pos == node)
                    return;
                next = buffer.charAt(pos++);
            }
        }
    }


    /**
     * Copies the shared table only the first time; later calls find a private table and do
     * nothing.
     */
    private void copyFlags() {
        if (activeFlags == charFlags) {
            activeFlags = new byte[charFlags.length];
            System.arraycopy(charFlags, 0, activeFlags, 0, charFlags.length);
        }
    }


    // Listener callbacks

    public void onText(String text) {
        // This and the other forwarding methods do nothing without a listener; subclasses can
        // override them to receive events.
        if (listener != null) listener.onText(text);
    }

    public void onNamespace(String prefix, String uri) {
        if (listener != null) listener.onNamespaceStart(prefix, uri);
    }


    public void onNamespaceEnd(String uri) {
        if (listener != null) listener.onNamespaceEnd(uri);
    }


    public void onIgnorable(String text) {
        if (listener != null) listener.onIgnorableWhitespace(text);
    }


    /**
     * The listener gets the entity name and the current expansion in slot 0 of an array; whatever
     * it leaves there replaces the expansion.
     */
    public void resolveEntity(String value, StringBuffer out) {
        if (listener != null) {
            String[] out_value = new String[1];
            out_value[0] = out.toString();
            listener.onResolveEntity(value, out_value);
            out.setLength(0);
            out.append(out_value[0]);
        }
    }


    public void onStartTag(String prefix, String name, String tagName, boolean mockTag) {
        if (listener != null) listener.onStartTag(prefix, name, tagName, mockTag);
    }


    public void onEndTag(String prefix, String name, String tagName, boolean mockTag) {
        if (listener != null) listener.onEndTag(prefix, name, tagName, mockTag);
    }


    public void onAttribute(String name, String text) {
        if (listener != null) {
        }
    }


    public void onProcessingInstruction(String tagName) {
        if (listener != null) listener.onProcessingInstruction(tagName);
    }


    public void onComment(String comment) {
        if (listener != null) listener.onComment(comment);
    }


    public void onCDataSection(String name, String content) {
        if (listener != null) listener.onCDataSection(name, content);
    }


    public void onDoctype(String data) {
        if (listener != null) listener.onDoctype(data);
    }


    /**
     * Receives the warnings logged when bad prefixes are ignored.
     */
    @Override
    public void logMessage(int code, String msg) {
        if (listener != null) listener.logMessage(code, msg);
    }

}
