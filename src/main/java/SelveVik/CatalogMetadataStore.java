/*
 * Caches metadata per catalog in a synchronized, insertion-ordered map keyed by the normalized
 * catalog name, each value a CatalogMetadataCache holding the finer-grained entries. state records
 * how complete the catalog list is, and lookup uses it to return null whenever the cached answer
 * may be incomplete. lastRefreshed starts at -1, is set by the first put after creation or
 * markStale, and drives isExpired.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CatalogMetadataStore {
   private long lastRefreshed;
   private MetadataCacheConfig settings;
   private Map<String, CatalogMetadataCache> entries;
   public FillState state;

   public CatalogMetadataStore(MetadataCacheConfig settings) {
      this.state = FillState.Empty;
      this.settings = settings;
      this.lastRefreshed = -1L;
      this.entries = Collections.synchronizedMap(new LinkedHashMap<>());
   }

   public void invalidate(MetadataType type, String catalog, String schema, String name) {
      if (type == MetadataType.Catalogs) {
         if (catalog == null) {
            this.settings.reset();
            this.entries = Collections.synchronizedMap(new LinkedHashMap<>());
            this.state = FillState.Empty;
         } else {
            String key = SharedMetadataCache.normalize(catalog);
            if (this.entries.containsKey(key)) {
               // The key is removed from a copy that then replaces the map, rather than from the
               // shared map in place, and the catalog list drops to Partial.
               Map copy = SharedMetadataCache.copySynchronized(this.entries);
               copy.remove(key);
               this.entries = copy;
               this.state = FillState.Partial;
            }
         }
      } else if (catalog == null) {
         // With no catalog given, every cached catalog invalidates the type, iterating the
         // snapshot list from getEntries.
         for (CatalogMetadataCache entry : this.getEntries()) {
            entry.invalidate(type, schema, name);
         }
      } else {
         CatalogMetadataCache entry = this.getEntry(catalog);
         // getEntry returns null for an unknown catalog, so nothing is done in that case.
         if (entry != null) {
            entry.invalidate(type, schema, name);
         }
      }

   }

   public void markStale() {
      // With -1, isExpired reports false and the next put restarts the clock.
      this.lastRefreshed = -1L;
   }

   public CatalogMetadataCache getEntry(String catalog) {
      CatalogMetadataCache entry = null;
      String key = SharedMetadataCache.normalize(catalog);
      if (this.entries.containsKey(key)) {
         entry = this.entries.get(key);
      }

      return entry;
   }

   public List<CatalogMetadataCache> getEntries() {
      List<CatalogMetadataCache> result = new ArrayList<>();
      // Iterating a synchronized map requires holding its lock; the values are copied out so
      // callers can iterate without it.
      synchronized(this.entries) {
         for (Map.Entry<String, CatalogMetadataCache> entry : this.entries.entrySet()) {
            result.add(entry.getValue());
         }
      }

      return result;
   }

   public void put(MetadataType type, String catalog, String schema, String name, Object value) {
      String key = SharedMetadataCache.normalize(catalog);
      if (this.lastRefreshed < 0L) {
         this.lastRefreshed = System.currentTimeMillis();
      }

      if (type == MetadataType.Catalogs) {
         // Removing before putting moves the catalog to the end of the insertion order, since
         // LinkedHashMap keeps an existing key's position on a plain put.
         if (this.entries.containsKey(key)) {
            this.entries.remove(key);
         }

         // A catalog-level put replaces the whole entry with the given value, which must be a
         // CatalogMetadataCache.
         this.entries.put(key, (CatalogMetadataCache)value);
      } else if (this.entries.containsKey(key)) {
         this.entries.get(key).putEntry(type, schema, name, value);
      } else {
         CatalogMetadataCache entry = new CatalogMetadataCache(new CatalogEntry(catalog, null), this.settings);
         entry.putEntry(type, schema, name, value);
         this.entries.put(key, entry);
      }

   }

   public List<Object> lookup(MetadataType type, String catalog, String schema, String name, String[] filters) {
      List<CatalogMetadataCache> matches = new ArrayList<>();
      if (catalog == null) {
         matches.addAll(this.getEntries());
      } else {
         CatalogMetadataCache entry = this.getEntry(catalog);
         if (entry != null) {
            matches.add(entry);
         }
      }

      if (MetadataType.Catalogs == type) {
         // Catalogs are answered only when the list is Full or a named catalog is found: a null
         // catalog with Partial state gives null, and an unknown named catalog gives an empty list
         // only under Full.
         if ((catalog != null || this.state == FillState.Full) && (matches.size() != 0 || this.state == FillState.Full)) {
            List<Object> owners = new ArrayList<>();
            for (CatalogMetadataCache entry : matches) {
               owners.add(entry.getOwner());
            }

            return owners;
         } else {
            return null;
         }
      } else {
         // When tableFillLevel is Full, table lookups skip the completeness checks.
         if (this.settings.tableFillLevel != FillState.Full || type != MetadataType.Tables) {
            // Outside that case, asking for all catalogs needs a Full list and any lookup needs at
            // least one matching catalog.
            if (catalog == null && this.state != FillState.Full) {
               return null;
            }

            if (matches.size() == 0) {
               return null;
            }
         }

         List<Object> results = new ArrayList<>();
         for (CatalogMetadataCache entry : matches) {
            List found = entry.getEntries(type, schema, name, filters);
            // One catalog lacking the data makes the whole lookup null rather than a partial list.
            if (found == null) {
               return null;
            }

            results.addAll(found);
         }

         return results;
      }
   }

   public boolean isExpired(int seconds) {
      // A never-refreshed store or negative seconds is never expired; with seconds 60, an age of
      // 61000 ms is expired and exactly 60000 ms is not.
      return this.lastRefreshed >= 0L && seconds >= 0 ? System.currentTimeMillis() - this.lastRefreshed > (long)(seconds * 1000) : false;
   }

   public CatalogMetadataStore copy() {
      CatalogMetadataStore result = new CatalogMetadataStore(this.settings);
      result.state = this.state;
      result.lastRefreshed = this.lastRefreshed;
      result.entries = SharedMetadataCache.copySynchronized(this.entries);
      return result;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return this.copy();
   }
}
