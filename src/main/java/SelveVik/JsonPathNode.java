/*
 * Holds a JSON document in the streaming writer doc and exposes navigation over it. Text is loaded
 * and parsed, a path is selected, and the element, its children, parent, subtree and text can then
 * be read. getProperty answers configuration names such as XChildCount, XPath and XText from the
 * document, and other names fall through to the base class. Construction, reset and clear all call
 * resetDocument, which re-initialises doc and the second writer match and empties the partial-byte
 * buffer. DocumentView and the alias methods give clients other names for the same steps.
 */
package SelveVik;

import java.util.Vector;

public abstract class JsonPathNode  extends ComponentBase
    {
    private PacketBuffer              partialBytes = new PacketBuffer();
    protected JsonStreamWriter          match;
    protected JsonStreamWriter doc;
    /** The response document under the names the JSON clients use for it (jsonParser too). */
    protected final DocumentView json = new DocumentView();
    /**
     * All three fields refer to one DocumentView object.
     */
    protected final DocumentView jsonParser = json;
    protected final DocumentView secondaryState = json;

    public JsonPathNode( final Object info, Object parent )
        {
        super( info, parent );
        this.match = new JsonStreamWriter( info, parent );
        this.doc = new JsonStreamWriter( info, parent );
        // Both writers are created before reset, because reset configures them. The private
        // reset runs here: a subclass's reset() would see its own fields not yet set.
        this.resetDocument();
        }

    /** The client's reset: the connection's settings, then the JSON state. */
    @Override
    public void reset()
        {
        // The base settings are reset before the JSON state.
        super.reset();
        resetDocument();
        }

    private void resetDocument()
        {
        resetPrimaryState();
        resetDocState();
        partialBytes.clear();
        }

    public Vector getChildren()
        {
        return this.doc.core.getChildren();
        }

    public int getChildCount()
        {
        return this.doc.core.getChildCount();
        }

    public String getElementName()
        {
        return this.doc.getElementName();
        }

    public String getParentPath()
        {
        return this.doc.core.getParentPath();
        }

    public String getXPath()
        {
        return this.doc.getXPath();
        }

    public String getSubTree()
        {
        return this.doc.getLastRecord();
        }

    public String getText()
        {
        return this.doc.getXText();
        }

    public void setPathSuffix( String recordStart )
        {
        this.doc.setRecordStart( recordStart );
        }

    @Override
	public void clear()
        {
        super.clear();
        this.resetDocument();
        }

    // The settings of the JSON clients are read through getProperty, which subclasses override.
    @Override
    protected String getConfigValue( ConfigSetting name )
            throws ProviderException
        {
        // Every lookup is routed through getProperty, so a subclass override of getProperty
        // applies to all names.
        return getProperty( name );
        }

    protected String getProperty( ConfigSetting name )
            throws ProviderException
        {
        // A recognised name that is not bare, or whose index is out of range, falls through to the
        // final return of an empty string.
        if ( name.matchesName( "XChildCount" ) )
            {
            if ( name.isBare() )
                return "" + getChildCount();
            }
        else if ( name.matchesName( "XChildName" ) )
            {
            if ( name.isBare() )
            {
            int idx = name.getIndex();
            // With three children, index 2 gives the third child's name, while index 3 or -1 gives
            // an empty string.
            if ( ( idx >= 0 ) && ( idx < getChildCount() ) )
                return ( (PathNode3)getChildren().get( idx ) ).getName();
            }
        }
        else if ( name.matchesName( "XChildXText" ) )
            {
            if ( name.isBare() )
            {
            int idx = name.getIndex();
            if ( ( idx >= 0 ) && ( idx < getChildCount() ) )
                return ( (PathNode3)getChildren().get( idx ) ).getValue();
            }
        }
        else if ( name.matchesName( "XElement" ) )
            {
            if ( name.isBare() )
                return getElementName();
        }
        else if ( name.matchesName( "XParent" ) )
            {
            if ( name.isBare() )
                return getParentPath();
        }
        else if ( name.matchesName( "XPath" ) )
            {
            if ( name.isBare() )
            {
            return getXPath();
        }

            // A non-bare XPath moves the record start to the name's value and returns an empty
            // string.
            setPathSuffix( name.getValue() );
        }
        else if ( name.matchesName( "XSubTree" ) )
            {
            if ( name.isBare() )
                return getSubTree();
        }
        else if ( name.matchesName( "XText" ) )
            {
            if ( name.isBare() )
                return getText();
        }
        else
            return super.getConfigValue( name );

        return "";
        }


    @Override
	protected void loadXml( TextBuffer b )
        {
        // The previous document state is dropped first, so an empty buffer leaves doc reset and
        // empty.
        resetDocState();

        if ( b.length() == 0 )
            return;

        this.doc.setPrefix( b.getContent() );
        this.doc.processInput();
        // After parsing, the selected path is "/json".
        this.doc.setRecordStart( "/json" );
        }

    void resetPrimaryState()
        {
        this.match.reset();
        this.match.setCacheContent( true );
        // match receives exactly the same configuration that resetDocState gives to doc.
        this.match.isSimulable( 3 );
        }

    void resetDocState()
        {
        this.doc.reset();
        this.doc.setCacheContent( true );
        this.doc.isSimulable( 3 );
        }

    boolean isNullText()
        {
        return compareText( "null", getText() ) == 0;
        }

    void appendIndexedPath( String prefix, int ordinal, String suffix )
        {
        // For example, prefix "/json/items", ordinal 2 and suffix "/name" give
        // "/json/items/[2]/name".
        String index = "/" + "[" + ordinal + "]" + suffix;
        setPathSuffix( prefix + index );
        }

    boolean matchPath( String s0, PacketBuffer b0 )
        {
        return matchPathWithOptions( s0, false, b0 );
        }

    boolean matchPathWithOptions( String s, boolean notNull, PacketBuffer b )
        {
        // The current path is saved so that it can be restored after the value is read.
        String x0 = this.doc.getXPath();

        // On a failed match, or on null text when notNull is set, b is left untouched.
        if ( !testPath( s ) )
            return false;
        if ( notNull && isNullText() )
            return false;

        b.append( this.doc.getXText() );
        // The saved path is restored, so a successful match does not leave the selection moved.
        this.doc.setRecordStart( x0 );
        return true;
        }

    boolean testPath( String s )
        {
        return this.doc.checkName( s );
        }

    /** The document (doc): text is loaded and parsed, a path selected and its value read. */
    protected class DocumentView
        {
        public void load( String text )
            {
            // load only stores the text, and parse must run before a path is selected.
            doc.setPrefix( text );
            }

        public void setInput( String text )
            {
            load( text );
            }

        public void parse()
            {
            doc.processInput();
            }

        public void selectPath( String path )
            {
            doc.setRecordStart( path );
            }

        public void setXPath( String path )
            {
            selectPath( path );
            }

        public void select( String path )
            {
            selectPath( path );
            }

        public String getValue()
            {
            return doc.getXText();
            }

        public String getText()
            {
            return getValue();
            }
        }

    // The names the JSON clients use for the document steps.
    void resetParser()
        {
        // These are alias names for the same document steps, for JSON clients.
        resetDocState();
        }

    void resetResponse()
        {
        resetDocState();
        }

    boolean hasPath( String s )
        {
        return testPath( s );
        }

    boolean selectNode( String s )
        {
        return testPath( s );
        }

    public String getNodeText()
        {
        return getText();
        }


    }
