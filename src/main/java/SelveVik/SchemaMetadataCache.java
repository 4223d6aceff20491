package SelveVik;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches procedures, functions and table entries per table type; a list is returned only when the
 * cache can vouch for it.
 */
class SchemaMetadataCache
{
  private FillState procedureState;

  private FillState functionState;

  private NameList connection;

  private MetadataCacheConfig options;

  private Map<String, Object> procedureMap;

  private Map<String, Object> functionMap;

  private Map<String, ScopedValueStore> tableMap;

  SchemaMetadataCache( NameList a_Connection, MetadataCacheConfig a_Options )
  {
    connection = a_Connection;
    options = a_Options;
    
    procedureState = FillState.Empty;
    functionState = FillState.Empty;

    procedureMap = Collections.synchronizedMap( new LinkedHashMap<String, Object>() );
    functionMap = Collections.synchronizedMap( new LinkedHashMap<String, Object>() );
    tableMap = Collections.synchronizedMap( new LinkedHashMap<String, ScopedValueStore>() );
    
    // One store per configured name and alias, keyed in upper case so lookups are
    // case-insensitive.
    NameListProvider _sync_tables = options.expression;

    String[] _table_types = _sync_tables.getNames();
    for ( int i = 0; i < _table_types.length; i++)
      tableMap.put( _table_types[i].toUpperCase(), new ScopedValueStore( _table_types[i], options ) );

    _table_types = _sync_tables.getAliases();
    for (int i = 0; i < _table_types.length; i++)
      tableMap.put( _table_types[i].toUpperCase(), new ScopedValueStore( _table_types[i], options ) );
  }
  
  /**
   * Returns null to mean "not known, ask the source". A full listing needs the Full state, and a
   * single-name lookup that finds nothing is trusted only when Full.
   */
  private static List<Object> collectEntries( FillState a_State, String a_Pattern, Map a_Cache )
  {
    List<Object> _entries = new ArrayList<Object>();
    if ( a_Pattern == null )
    {
      // The synchronized map requires manual locking while it is iterated.
      synchronized ( a_Cache )
      {
        Iterator _entries_current = a_Cache.entrySet().iterator();
        while ( _entries_current.hasNext() )
        {
          Map.Entry _entry = (Map.Entry)_entries_current.next();
          _entries.add( _entry.getValue() );
        }
      }
    }
    else
    {
      String _formattedName = SharedMetadataCache.normalize( a_Pattern );
      if ( a_Cache.containsKey( _formattedName ) )
        _entries.add( a_Cache.get( _formattedName ) );
    }
    // Without Full state, a listing of everything is never trusted, even if it has entries.
    if ( ( a_Pattern == null ) && ( a_State != FillState.Full ) )
      return null;
    if ( ( _entries.size() == 0 ) && ( a_State != FillState.Full ) )
      return null;
    
    return _entries;
  }
  
  public NameList getConnection()
  {
    return connection;
  }
  
  public void invalidate( MetadataType a_Type, String a_FilterName )
  {
    if ( a_Type == MetadataType.Tables )
    {
      // Table and view invalidation only touches the TABLE or VIEW store, and only if that type is
      // configured.
      if ( tableMap.containsKey( "TABLE" ) )
        tableMap.get( "TABLE" ).remove( a_FilterName );
    }
    else if ( a_Type == MetadataType.Views )
    {
      if ( tableMap.containsKey( "VIEW" ) )
        tableMap.get( "VIEW" ).remove( a_FilterName );
    }
    else if ( a_Type == MetadataType.Procedures )
    {
      if ( a_FilterName != null )
      {
        String _formattedName = SharedMetadataCache.normalize( a_FilterName );
        // The map is replaced by a copy rather than edited in place; dropping one name makes the
        // state Partial.
        Map _copy = SharedMetadataCache.copySynchronized( procedureMap );
        _copy.remove( _formattedName );
        procedureMap = _copy;
        procedureState = FillState.Partial;
      }
      else
      {
        // Clearing all replaces the map with a new synchronized map and resets the state to
        // Empty.
        procedureMap = Collections.synchronizedMap( new LinkedHashMap<String, Object>() ); 
        procedureState = FillState.Empty;
      }
    }
    else if ( a_Type == MetadataType.Functions )
    {
      if ( a_FilterName != null )
      {
        String _formattedName = SharedMetadataCache.normalize( a_FilterName );
        Map _copy = SharedMetadataCache.copySynchronized( functionMap );
        _copy.remove( _formattedName );
        functionMap = _copy;
        functionState = FillState.Partial;
      }
      else
      {
        functionMap = Collections.synchronizedMap( new LinkedHashMap<String, Object>() ); 
        functionState = FillState.Empty;
      }
    }
  }
  
  public void setState( MetadataType a_Type, FillState a_State, String[] a_FilterNames )
  {
    if ( a_Type == MetadataType.Tables )
    {
      Collection<ScopedValueStore> _filterCacheArray = selectTables( a_FilterNames );
      for ( ScopedValueStore _filterCache : _filterCacheArray )
      {
        // A Full state is never downgraded here; only invalidate lowers it.
        if ( _filterCache.loadState != FillState.Full )
        {
          _filterCache.loadState = a_State;
        }
      }
    }
    else if ( a_Type == MetadataType.Procedures )
    {
      if ( procedureState != FillState.Full )
        procedureState = a_State;
    }
    else if ( a_Type == MetadataType.Functions )
    {
      if ( functionState != FillState.Full )
        functionState = a_State;
    }
  }

  
  public void putEntry( MetadataType a_Type, String a_ChildName, Object a_Entry )
  {
    if ( a_Type == MetadataType.Tables )
    {
      FillState _requiredFilterCacheState = null;
      // Table entries are filed by their own table type, defaulting to TABLE; an unconfigured type
      // throws.
      String _tableType = ( (Table)a_Entry ).getType();
      if ( _tableType == null )
        _tableType = "TABLE";
      else
        _tableType = _tableType.toUpperCase();
      if ( !tableMap.containsKey( _tableType ) )
        throw new IllegalArgumentException( "The table type '" + _tableType + "' is not supported!" );
      tableMap.get( _tableType ).put( a_ChildName, a_Entry );
    }
    else if ( a_Type == MetadataType.Procedures )
    {
      String _formattedName = SharedMetadataCache.normalize( a_ChildName );
      // Removing before putting moves an existing name to the end of the insertion order.
      if ( procedureMap.containsKey( _formattedName ) )
      {
        procedureMap.remove( _formattedName );
        procedureMap.put( _formattedName, a_Entry );
      }
      else
        procedureMap.put( _formattedName, a_Entry );
    }
    else if ( a_Type == MetadataType.Functions )
    {
      String _formattedName = SharedMetadataCache.normalize( a_ChildName );
      if ( functionMap.containsKey( _formattedName ) )
      {
        functionMap.remove( _formattedName );
        functionMap.put( _formattedName, a_Entry );
      }
      else
        functionMap.put( _formattedName, a_Entry );
    }
  
  }

  public List<Object> getEntries( MetadataType a_Type, String a_ChildName, String[] a_FilterNames )
  {
    if ( a_Type == MetadataType.Procedures )
       return procedureEntries( a_ChildName );
    else if ( a_Type == MetadataType.Functions )
       return functionEntries( a_ChildName );
    else if ( a_Type == MetadataType.Tables )
      return tableEntries( a_ChildName, a_FilterNames );
    else
      return null;
  }

  private List<ScopedValueStore> selectTables( String[] a_FilterNames )
  {
    List<ScopedValueStore> _filterCaches = new ArrayList<ScopedValueStore>();
    // A null array, or one whose first element is null, selects every table type.
    if ( ( a_FilterNames == null ) || ( a_FilterNames[0] == null ) )
    {
      synchronized ( tableMap )
      {
        Iterator _entries_current = tableMap.entrySet().iterator();
        while ( _entries_current.hasNext() )
        {
          Map.Entry _entry = (Map.Entry)_entries_current.next();
          _filterCaches.add( (ScopedValueStore)_entry.getValue() );
        }
      }
    }
    else
    {
      for ( int i = 0; i < a_FilterNames.length; i++ )
      {
        String _formattedFilterName = a_FilterNames[i].toUpperCase();
        if ( tableMap.containsKey( _formattedFilterName ) )
          _filterCaches.add( tableMap.get( _formattedFilterName ) );
      }
    }
    return _filterCaches;
  }
  
  private List<Object> procedureEntries( String a_ChildName )
  {
    return collectEntries( procedureState, a_ChildName, procedureMap );
  }

  private List<Object> functionEntries( String a_ChildName )
  {
    return collectEntries( functionState, a_ChildName, functionMap );
  }

  private List<Object> tableEntries( String a_ChildName, String[] a_FilterNames )
  {
    List<Object> _ret = new ArrayList<Object>();
    List<String> _filterArray = new ArrayList<String>();
    // A null filter, or one whose first element is null, means all configured table types.
    if ( ( a_FilterNames == null ) || ( ( a_FilterNames.length > 0 ) && ( a_FilterNames[0] == null ) ) )
    {
      synchronized ( tableMap )
      {
        Iterator _entries_current = tableMap.entrySet().iterator();
        while ( _entries_current.hasNext() )
        {
          Map.Entry _entry = (Map.Entry)_entries_current.next();
          _filterArray.add( (String)_entry.getKey() );
        }
      }
    }
    else
    {
      for ( int i = 0; i < a_FilterNames.length; i++ )
      {
        _filterArray.add( a_FilterNames[i].toUpperCase() );
      }
    }

    for ( int i = 0; i < _filterArray.size(); i++ )
    {
      String _filterName = _filterArray.get( i );
      if ( tableMap.containsKey( _filterName ) )
      {
        ScopedValueStore _filterCache = tableMap.get( _filterName );
        List<Object> _entry = _filterCache.get( a_ChildName );
        // If any selected store cannot answer, the whole result is null, so partial lists are
        // never returned.
        if ( _entry == null )
          return null;
        _ret.addAll( _entry );
      }
    }
    return _ret;
  }
  
  public SchemaMetadataCache copy()
  {
    // The constructor builds fresh stores, which are then replaced by copies of this cache's maps.
    SchemaMetadataCache _ret = new SchemaMetadataCache( connection, options );
    _ret.tableMap = SharedMetadataCache.copySynchronized( tableMap );
    _ret.procedureState = procedureState;
    _ret.procedureMap = SharedMetadataCache.copySynchronized( procedureMap );
    _ret.functionState = functionState;
    _ret.functionMap = SharedMetadataCache.copySynchronized( functionMap );
    return _ret;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }

}
