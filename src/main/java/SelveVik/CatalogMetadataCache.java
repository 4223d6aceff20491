/*
 * Caches catalog metadata per schema. Each SchemaMetadataCache sits under its normalized schema
 * name in a synchronized, insertion-ordered map, and fillState records how complete the schema
 * list is. A null result from a read means the cache cannot answer, so the caller must fetch from
 * the source. Writes either replace a whole schema cache or pass an entry down to one. Removing
 * one schema swaps in an edited copy of the map. Loops over all schemas work on a snapshot list
 * taken under the map's lock.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CatalogMetadataCache {
  public FillState fillState;
  private MetadataCacheConfig profile;
  private CatalogEntry owner;
  private Map<String,SchemaMetadataCache> entries;
  
  @Override
  public Object clone() throws java.lang.CloneNotSupportedException {
    // Delegates to copy(), so cloning never actually throws CloneNotSupportedException.
    return copy();
  }
  public CatalogMetadataCache(CatalogEntry connection, MetadataCacheConfig cacheProfile) {
    owner = connection;
    profile = cacheProfile;
    fillState = FillState.Empty;
    // The map is synchronized for single calls only; iterating it still needs the lock, which
    // snapshotEntries takes.
    entries = Collections.synchronizedMap(new LinkedHashMap<String,SchemaMetadataCache>());
  }
  
  public CatalogEntry getOwner() {
    return owner;
  }
  
  /**
   * For Schemas, a null scope drops every schema and marks the list Empty. A named scope removes
   * just that schema and marks the list Partial, since it is no longer complete. For any other
   * collection, a null scope applies the invalidation to every cached schema, and a named scope
   * applies it to that schema alone; an unknown schema name is ignored.
   */
  public void invalidate(MetadataType collection, String scope, String name){
    if(collection==MetadataType.Schemas){
      if(scope==null){
        entries=Collections.synchronizedMap(new LinkedHashMap<String,SchemaMetadataCache>());		 
        fillState=FillState.Empty;
      }
      else{
        String key=SharedMetadataCache.normalize(scope);
        if(entries.containsKey(key)){
          // The removal happens on a copy and the field is then repointed, so the map object that
          // was there before is left unchanged.
          Map<String,SchemaMetadataCache> newEntries=SharedMetadataCache.copySynchronized(entries);
          newEntries.remove(key);
          entries=newEntries;
          fillState=FillState.Partial;
        }
      }
    }      
    else{
      if(scope==null){
        List<SchemaMetadataCache> snapshot=snapshotEntries();
        for(SchemaMetadataCache schema:snapshot){
          schema.invalidate(collection,name);
        }
      }else{
        SchemaMetadataCache schemaCache=getEntry(scope);
        if(schemaCache!=null){
          schemaCache.invalidate(collection, name);
        }
      }        
    }
  }
  /**
   * Returns null for a schema that is not cached. The name is normalized the same way as in
   * putEntry so that the keys match.
   */
  public SchemaMetadataCache getEntry(String name){
    SchemaMetadataCache result=null;
    String key=SharedMetadataCache.normalize(name);
    if(entries.containsKey(key))
      result=entries.get(key);
    return result;
  }
  /**
   * Copies the values under the map's lock so callers can then call into each schema cache without
   * holding that lock.
   */
  private List<SchemaMetadataCache> snapshotEntries(){
    List<SchemaMetadataCache> snapshot=new ArrayList<SchemaMetadataCache>();
    synchronized(entries){
      for(Map.Entry<String,SchemaMetadataCache> entry:entries.entrySet()){
        snapshot.add(entry.getValue());
      }      
    }
    
    return snapshot;
  }
  public void setTableLevel(String schemaName, String[] tableTypes,FillState tableLevel){
    setLevel(MetadataType.Tables,tableLevel,schemaName,tableTypes);
  }
  public void setProcedureLevel(String schemaName, FillState procedureLevel){
    setLevel(MetadataType.Procedures,procedureLevel,schemaName,null);
  }
  public void setFunctionLevel(String schemaName, FillState functionLevel){
    setLevel(MetadataType.Functions,functionLevel,schemaName,null);
  }
  /**
   * A Schemas entry must be a NameList and always replaces any existing schema cache, discarding
   * everything cached under it. Removing the key before re-putting it moves that key to the end of
   * the LinkedHashMap's order. For other collections, a missing schema cache is created on demand,
   * named from the owner's name (null without an owner) and the schema name.
   */
  public void putEntry(MetadataType collection, String schemaName, String name, Object entry) {
    if (collection == MetadataType.Schemas) {
      String key = SharedMetadataCache.normalize(name);
      if (!entries.containsKey(key)) {
        entries.put(key, new SchemaMetadataCache((NameList)entry,profile));
      }
      else {
        entries.remove(key);
        entries.put(key, new SchemaMetadataCache((NameList)entry,profile));
      }
    }
    else {
      SchemaMetadataCache schemaCache = null;
      String key = SharedMetadataCache.normalize(schemaName);
      if (entries.containsKey(key)) {
        schemaCache = entries.get(key);
        schemaCache.putEntry(collection,name,entry);
      }
      else {
        schemaCache = new SchemaMetadataCache(
            new NameList(owner == null ? null : owner.getName(), schemaName, null),
            profile);
        schemaCache.putEntry(collection,name,entry);
        entries.put(key, schemaCache);
      }
    }
  }
  
  
  /**
   * For Schemas, and for every type except Tables when profile.tableFillLevel is Full, a null
   * result means a miss. That happens when all schemas are asked for, or the named one is absent,
   * and fillState is not Full. For example, with fillState Partial an unknown schema "X" gives
   * null, while with fillState Full it gives an empty list.
   */
  public List<Object> getEntries(MetadataType type, String schemaName, String tableName, String[] tableTypes){
    List<SchemaMetadataCache> selectedEntries=new ArrayList<SchemaMetadataCache>();
    if (schemaName == null)
      selectedEntries.addAll(snapshotEntries());
    else {
      SchemaMetadataCache schemaCache = getEntry(schemaName);
      if (schemaCache != null)
        selectedEntries.add(schemaCache);
    }
    
    if (MetadataType.Schemas == type) {
      if (schemaName == null && fillState != FillState.Full) {
        return null;
      }
      if (selectedEntries.size() == 0 && fillState != FillState.Full) {
        return null;
      }
      else {
        List<Object> results = new ArrayList<Object>();
        for (SchemaMetadataCache entry : selectedEntries) {
          results.add(entry.getConnection());
        }
        return results;
      }
    }
    // When tables are cached at Full level, a Tables request skips the schema-completeness gates
    // and relies only on each schema cache's own answer.
    if (profile.tableFillLevel!=FillState.Full ||
        type!=MetadataType.Tables){					
      if(schemaName==null && fillState!=FillState.Full){
        return null;
      }
      if(selectedEntries.size()==0 && fillState!=FillState.Full){
        return null;
      }
    }
    
    List<Object> results=new ArrayList<Object>();
    for(SchemaMetadataCache entry:selectedEntries){
      List<Object> result=entry.getEntries(type,tableName,tableTypes);
      // One schema cache that cannot answer turns the whole result into a miss rather than a
      // partial list.
      if(result==null){
        return null;
      }
      results.addAll(result);
    }    
    
    return results;
  }
  
  public CatalogMetadataCache copy(){
    CatalogMetadataCache newCache=new CatalogMetadataCache(owner,profile);
    newCache.fillState=fillState;
    // The copy gets its own map from copySynchronized, and shares the owner and profile.
    newCache.entries=SharedMetadataCache.copySynchronized(entries);
    return newCache;
  }
  
  /**
   * A null schema name sets the level on every cached schema. A named schema that is not cached is
   * ignored rather than created.
   */
  private void setLevel(MetadataType collection, FillState level, String schemaName, String[] tableTypes) {
    if (schemaName == null) {
      List<SchemaMetadataCache> snapshot = snapshotEntries();
      for (SchemaMetadataCache schema : snapshot) {
        schema.setState(collection,level,tableTypes);
      }
    }
    else {
      SchemaMetadataCache schemaCache = getEntry(schemaName);
      if (schemaCache != null) {
        schemaCache.setState(collection,level,tableTypes);
      }
    }
  }
}
