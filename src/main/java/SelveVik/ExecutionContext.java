/*
 * Implements SchemaSource as a per-statement context around a parent StatementHandle. Name, id,
 * settings, variables view and closed state are forwarded to the parent, while the context keeps
 * its own cursor, current node, local variables, node property table and lookup cursors. The
 * constructor picks the parameter list, either the one passed in or one built from an ancestor's
 * tracker and the query's filters, and adopts the nearest ancestor's property table.
 * prepareMergeJoin walks the select tree through collectNodes, collectExpressions and
 * collectIndexedRefs, and registers an IndexedWrapper for each hinted table name that recurs.
 * loadLookup later swaps that wrapper for a BatchCursor on first use.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

class ExecutionContext implements SchemaSource {
	private StatementHandle parent;
	private NamedHandle query;
	private TreeWalker cursor;
	/**
	 * Local variables keyed by lowercased name, created on the first putVariable; lookups that
	 * miss here go on to the parent.
	 */
	private Hashtable<String,MutableResultSet> variables;
	private TableSource currentNode;
	private SqlParameterList columns;
	private Hashtable<Object,Hashtable<String,Object>> properties; // query node -> ( property name -> property value )
	private ScopeTable stats;
	/**
	 * Lowercased hinted table name mapped to its shared cursor; stays null unless prepareMergeJoin
	 * registers at least one name.
	 */
	private Hashtable<String,SharedResultCursor> lookups;
	private List<TableSource> nodes;
	/**
	 * Lowercased query-node name mapped to the columns gathered from qualifying sub-queries; set
	 * only when prepareMergeJoin runs to its end.
	 */
	private Hashtable<String,List<NamedTypeBase>> indexedItems;
	private QueryOptions factory;
	
	public ExecutionContext( StatementHandle parent , NamedHandle query , SqlParameterList columns , TreeWalker cursor , QueryOptions factory ) {
		// The cursor field is cleared first; the assignment below stores the passed value.
		stats = null;
		this.cursor = null;
		this.parent = parent;
		this.query = query;
		this.cursor = cursor;
		// A null column list makes the context derive its parameters from the ancestor chain and
		// the query's filter list.
		this.columns = ( ( columns == null ) ? buildColumns( parent , query ) : columns );
		// Adopts the table returned by the nearest ancestor that has one, so limits set here go
		// into that same table; with none, setLimit creates a table private to this context.
		this.properties = findProperties( parent );
		this.factory = factory;
	}
	
	/**
	 * Climbs the parent chain while each link is a SchemaSource and returns the first non-null
	 * properties table. It returns null as soon as a link is not a SchemaSource, including when
	 * the starting handle is not one.
	 */
	private static Hashtable< Object , Hashtable< String , Object > > findProperties( StatementHandle parent ) {
		while ( parent instanceof SchemaSource ) {
			Hashtable properties = ( (SchemaSource) parent ).getProperties();
			if ( properties != null )
				return properties;
			parent = ( (SchemaSource) parent ).getParent();
		}
		return null;
	}
	/**
	 * Appends sub's columns to the list kept under its lowercased node name, and only when every
	 * check passes: the sub's node has enabled hints, preparing the parent row set succeeds, and
	 * the prepared properties map the parent's where clause to a SlicingMode. Any exception during
	 * preparation just skips the sub-query. Repeated calls add the same columns again.
	 */
	private static void collectIndexedRefs( SchemaSource context , BoundedRowSet parent , BoundedRowSet sub , Hashtable<String,List<NamedTypeBase>> indexedItems , DataAccessModel manager ) {
		if ( sub.getQueryNode() == null || sub.getQueryNode().getHints() == null || !sub.getQueryNode().getHints().enabled )
			return;
		AbstractUpdateCommand paramWhere = parent.getWhere();
		Hashtable fsn;
		try {
			fsn = manager.prepareStatement( manager.createRequest( context , new SqlStatement( parent ) , null , null ) ).getProperties();
		} catch ( Exception ex ) {
			return;
		}
		if ( fsn == null )
			return;
		if ( !fsn.containsKey( paramWhere ) || !( fsn.get( paramWhere ) instanceof SlicingMode ) )
			return;
		CloneableList<NamedTypeBase> refs = sub.getColumns();
		if ( refs.size() <= 0 )
			return;
		String key = sub.getQueryNode().getName().toLowerCase();
		List<NamedTypeBase> items;
		if ( indexedItems.containsKey( key ) )
			items = indexedItems.get( key );
		else {
			items = new ArrayList<NamedTypeBase>();
			indexedItems.put( key , items );
		}
		for ( NamedTypeBase ref : refs )
			items.add( ref );
	}
	/**
	 * Depth-first pre-order walk that adds each node before visiting, in order, its nested query's
	 * node, that query's where clause, its parent node and its filter condition. The order matters
	 * because prepareMergeJoin treats index 0 as the root.
	 */
	private static void collectNodes( SchemaSource context , List<TableSource> nodes , TableSource parent , Hashtable<String,String> aliases , Hashtable<String,List<NamedTypeBase>> indexedItems , DataAccessModel manager ) {
		nodes.add( parent );
		if ( parent.hasNestedQuery() ) {
			collectNodes( context , nodes , parent.getNestedQuery().getQueryNode() , aliases , indexedItems , manager );
			BoundedRowSet params = parent.getNestedQuery();
			AbstractUpdateCommand paramWhere = params.getWhere();
			// A CriticalExtensionNode where clause wraps a sub-query: its node is walked, and its
			// columns may be recorded as indexed references.
			if ( paramWhere instanceof CriticalExtensionNode ) {
				BoundedRowSet sub = ( (CriticalExtensionNode) paramWhere ).getParameters();
				collectNodes( context , nodes , sub.getQueryNode() , aliases , indexedItems , manager );
				collectIndexedRefs( context , params , sub , indexedItems , manager );
			} else
				collectExpressions( context , nodes , parent.getNestedQuery().getWhere() , aliases , indexedItems , manager );
		}
		if ( parent.hasParent() )
			collectNodes( context , nodes , parent.getParent() , aliases , indexedItems , manager );
		if ( parent.hasFilter() )
			collectExpressions( context , nodes , parent.getFilter().getCondition() , aliases , indexedItems , manager );
	}
	/**
	 * Only AbstractUpdateCommand nodes are examined. Comparison, wrapper and AND nodes are
	 * descended into, each CriticalExtensionNode leads back into collectNodes, and any other kind
	 * adds nothing.
	 */
	private static void collectExpressions( SchemaSource context , List<TableSource> nodes , AbstractNode parent , Hashtable<String,String> aliases , Hashtable<String,List<NamedTypeBase>> indexedItems , DataAccessModel manager ) {
		if ( !( parent instanceof AbstractUpdateCommand ) )
			return;
		if ( parent instanceof CriticalExtensionNode )
			collectNodes( context , nodes , ( ( CriticalExtensionNode ) parent ).getParameters().getQueryNode() , aliases , indexedItems , manager );
		else if ( parent instanceof ComparisonCondition ) {
			collectExpressions( context , nodes , ( (ComparisonCondition) parent ).getLeft() , aliases , indexedItems , manager );
			collectExpressions( context , nodes , ( (ComparisonCondition) parent ).getRight() , aliases , indexedItems , manager );
		} else if ( parent instanceof BooleanExpressionWrapper )
			collectExpressions( context , nodes , ( (BooleanExpressionWrapper) parent ).getDelegate() , aliases , indexedItems , manager );
		else if ( parent instanceof AndCondition ) {
			collectExpressions( context , nodes , ( (AndCondition) parent ).getLeft() , aliases , indexedItems , manager );
			collectExpressions( context , nodes , ( (AndCondition) parent ).getRight() , aliases , indexedItems , manager );
		}
	}
	private static SqlParameterList buildColumns( StatementHandle parent , NamedHandle statement ) {
		while ( parent instanceof SchemaSource && ( ( SchemaSource ) parent ).getParent() instanceof SchemaSource )
			parent = ( (SchemaSource) parent ).getParent();
		SqlParameterList temp = parent.getTracker();
		ResultNode query = statement.getSource().getTree();
		if ( query.getFilters() == null || query.getFilters().size() == 0 )
			return temp;
		SqlParameterList result = new SqlParameterList();
		for ( NamedValueRef item : query.getFilters() ) {
			Object raw = item.getRaw();
			int length = item.getLength();
			if ( raw == null )
				for ( SqlParameter ref : temp )
					if ( StringUtils.equalsIgnoreCase( ( ref.getName().startsWith( "@" ) ? ref.getName().substring( 1 ) : ref.getName() ) , ( item.getLabel().startsWith( "@" ) ? item.getLabel().substring( 1 ) : item.getLabel() ) ) ) {
						raw = ref.getValue();
						length = ref.getSqlType();
						break;
					}
			result.add( new SqlParameter( item.getLabel() , length , raw ) );
		}
		return result;
	}
	/**
	 * Runs only for a read-only SelectQuery with at most one parameter set, and only when the
	 * setting disable_merge_join is not "yes".
	 */
	public void prepareMergeJoin( ResultNode tree , DataAccessModel manager ) {
		if ( !( tree instanceof SelectQuery ) )
			return;
		SelectQuery select = (SelectQuery) tree;
		if ( !select.isReadOnly() )
			return;
		if ( select.newParameters().size() > 1 )
			return;
		if ( StringUtils.equalsIgnoreCase( getSetting( "disable_merge_join" ) , "yes" ) )
			return;
		List<TableSource> nodes = new ArrayList<TableSource>();
		Hashtable<String,List<NamedTypeBase>> indexedItems = new Hashtable<String,List<NamedTypeBase>>();
		collectNodes( this , nodes , select.getRoot() , null , indexedItems , manager );
		HashSet<String> names = new HashSet<String>();
		for ( TableSource node : nodes )
			if ( node.getHints() != null && node.getHints().enabled ) {
				String name = node.getName();
				// A single hinted node without a name aborts the whole setup, leaving nodes and
				// lookups untouched.
				if ( StringUtils.isEmpty( name ) )
					return;
				names.add( name.toLowerCase() );
			}
		// Counts, for each hinted name, the nodes that have neither a nested query nor a parent
		// and carry that name. The setup stops if the root at index 0 fails this test for any
		// name, so it proceeds only when the root is such a node and every hinted name equals the
		// root's name. Example: nodes [t, x, t] with t hinted and plain gives a count of 2 for t.
		Hashtable<String,Integer> oct = new Hashtable<String,Integer>();
		for ( String name : names )
			for ( int index = 0 ; index < nodes.size() ; index++ ) {
				TableSource node = nodes.get( index );
				if ( node.hasNestedQuery() || node.hasParent() || !StringUtils.equalsIgnoreCase( name , node.getName() ) ) {
					if ( index == 0 )
						return;
				} else
					oct.put( name , ( oct.containsKey( name ) ? ( oct.get( name ) + 1 ) : 1 ) );
			}
		// Only names counted more than once get an IndexedWrapper, sized by their count.
		for ( String name : oct.keySet() )
			if ( oct.get( name ) > 1 ) {
				if ( lookups == null )
					lookups = new Hashtable<String,SharedResultCursor>();
				lookups.put( name , IndexedWrapper.create( oct.get( name ) , factory ) );
			}
		// These are stored only after every check has passed; getNodes returns null until then.
		this.nodes = nodes;
		this.indexedItems = indexedItems;
	}
	@Override
	public Hashtable<Object,Hashtable<String,Object>> getProperties() {
		return properties;
	}
	/**
	 * Stores the limit under "LIMIT" in the node's own map, creating the outer table and the
	 * per-node map on first use. A null node or null limit is ignored.
	 */
	@Override
	public void setLimit( TableSource node , AbstractNode limit ) {
		if ( node == null || limit == null )
			return;
		if ( properties == null )
			properties = new Hashtable<Object,Hashtable<String,Object>>();
		Hashtable<String,Object> temp;
		if ( properties.containsKey( node ) )
			temp = properties.get( node );
		else {
			temp = new Hashtable<String,Object>();
			properties.put( node , temp );
		}
		temp.put( "LIMIT" , limit );
	}
	@Override
	public AbstractNode getLimit( TableSource node ) {
		if ( properties == null || !properties.containsKey( node ) )
			return null;
		Hashtable<String,Object> temp = properties.get( node );
		return ( temp.containsKey( "LIMIT" ) ? ( (AbstractNode) temp.get( "LIMIT" ) ) : null ); 
	}
	@Override
	public StatementHandle getParent() {
		return parent;
	}
	@Override
	public ConnectionView getVariables() {
		return parent.getVariables();
	}
	@Override
	public String getName() {
		return parent.getName();
	}
	@Override
	public NamedHandle getStatistics() {
		return query;
	}
	@Override
	public SqlParameterList getTracker() {
		return columns;
	}
	@Override
	public TreeWalker getCursor() {
		return cursor;
	}
	@Override
	public void setTracker( SqlParameterList ref ) {
	}
	@Override
	public void reset() throws Exception {
	}
	@Override
	public int getId() {
		return parent.getId();
	}
	@Override
	public void setId( int id ) {
		parent.setId( id );
	}
	@Override
	public boolean isClosed() {
		return parent.isClosed();
	}
	@Override
	public void setAutoCommit( boolean b ) {
		parent.setAutoCommit( b );
	}
	@Override
	public void setCursor( TreeWalker cursor ) {
		this.cursor = cursor;
	}
	@Override
	public boolean hasCursor() {
		return ( cursor != null );
	}
	@Override
	public void setCurrentNode( TableSource node ) {
		this.currentNode = node;
	}
	@Override
	public TableSource getCurrentNode() {
		return currentNode;
	}
	@Override
	public void putVariable( String name , MutableResultSet value ) {
		if ( variables == null )
			variables = new Hashtable<String,MutableResultSet>();
		variables.put( name.toLowerCase() , value );
	}
	private MutableResultSet lookupVariableInParent( String name ) {
		if ( parent instanceof SchemaSource )
			return ( (SchemaSource) parent ).getVariable( name );
		return null;
	}
	/**
	 * Names are lowercased before the local lookup. When no local table exists yet, the name
	 * reaches the parent unchanged.
	 */
	@Override
	public MutableResultSet getVariable( String name ) {
		if ( variables == null )
			return lookupVariableInParent( name );
		name = name.toLowerCase();
		return ( ( variables.containsKey( name ) ) ? variables.get( name ) : lookupVariableInParent( name ) );
	}
	@Override
	public String getSetting( String key ) {
		return parent.getSetting( key );
	}
	@Override
	public void putSetting( String key , String value ) {
		parent.putSetting( key , value );
	}
	/**
	 * Created on the first call around the parent's handle and reused afterwards; the constructor
	 * clears it, so each context builds its own.
	 */
	@Override
	public ScopeTable getHandle() {
		if ( stats == null )
			stats = new ScopeTable( parent.getHandle() );
		return stats;
	}
	@Override
	public List<TableSource> getNodes() {
		return nodes;
	}
	@Override
	public List<NamedTypeBase> getIndexedItems( String name ) {
		if ( name == null )
			return null;
		name = name.toLowerCase();
		return ( ( indexedItems.containsKey( name ) ) ? indexedItems.get( name ) : null );
	}
	@Override
	public SharedResultCursor getLookup( String name ) {
		if ( StringUtils.isEmpty( name ) )
			return null;
		name = name.toLowerCase();
		return ( ( lookups == null || !lookups.containsKey( name ) ) ? null : lookups.get( name ) );
	}
	/**
	 * On the first load of a name, the registered IndexedWrapper becomes a BatchCursor over its
	 * delivered batch. It reads through the given cursor and a converter taken from the variables
	 * view, which must be a ConnectionContext. The new cursor replaces the map entry, so later
	 * loads return it and ignore their cursor argument. Names not registered return null, and at
	 * least one registration must exist, since the lookups table is read without a null check.
	 */
	@Override
	public SharedResultCursor loadLookup( String name , ResultRowCursor cursor ) throws Exception {
		name = name.toLowerCase();
		if ( !lookups.containsKey( name ) )
			return null;
		SharedResultCursor result = lookups.get( name );
		if ( result instanceof IndexedWrapper ) {
			result = new BatchCursor( ( (IndexedWrapper) result ).deliverBatch() , cursor , new ConvertingValueAccessor( ( (ConnectionContext) getVariables() ).getValueConverter() ) , factory );
			lookups.put( name , result );
		}
		return result;
	}
}
