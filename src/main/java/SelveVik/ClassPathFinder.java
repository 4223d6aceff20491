/*
 * Resolves names to class sources and classes. findChild joins a relative name to basePath and
 * keeps one FileClassSource per resolved name in the cache. findChildAt loads a class through this
 * class's own loader, but only once the ConnectionConfig flag for the requested type is set.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

class ClassPathFinder implements ChildLookup {
   private String basePath;
   private ProviderLogger resolver;
   private Hashtable cache;

   public ClassPathFinder(String basePath, ProviderLogger resolver) {
      this.cache = new Hashtable();
      this.basePath = basePath;
      this.resolver = resolver;
   }

   @Override
   public ChildLookup findChild(String name) throws CodedException2 {
      String base = this.basePath;
      // Relative names are resolved first, so the cache key is the resolved name, and names that
      // resolve to the same string share one entry.
      if(this.isRelativePath(name)) {
         name = NameUtil.resolveRelative(base, name);
      }

      FileClassSource src = (FileClassSource)this.cache.get(name);
      if(src == null) {
         try {
            src = new FileClassSource(name, this.resolver);
            this.cache.put(name, src);
         } catch (IOException e) {
            throw new FunctionException("rsb:typefinder", "Could not load Jar file \'" + name + "\'. Reason: " + e.getMessage());
         }
      }

      return src;
   }

   @Override
   public MethodLookup findChildAt(String className, int type) throws CodedException2 {
      // Types 1, 2 to 4 and 5 need flags 2, 3 and 4. For example, type 3 returns null unless flag
      // 3 is set, and any other type is loaded with no flag check.
      if(type == 1 && !ConnectionConfig.isFlagSet(2)) {
         return null;
      } else if((type == 2 || type == 4 || type == 3) && !ConnectionConfig.isFlagSet(3)) {
         return null;
      } else if(type == 5 && !ConnectionConfig.isFlagSet(4)) {
         return null;
      } else {
         MethodLookup info = new MethodLookup();

         try {
            // Loads and initializes the class; a missing class or a failed dependency resolution
            // yields null rather than an error.
            info.targetClass = Class.forName(className, true, this.getClass().getClassLoader());
            return info;
         } catch (ClassNotFoundException e) {
            return null;
         } catch (NoClassDefFoundError e) {
            return null;
         }
      }
   }

   private boolean isRelativePath(String path) {
      File file = new File(path);
      return !file.isAbsolute();
   }
}
