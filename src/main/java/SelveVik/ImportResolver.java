/*
 * Resolves method lookups for a scope that has imported libraries. recordChange loads a library by
 * name and, when a prefix is given, records an alias entry for it. getHandle then tries the alias
 * entries, then every loaded library by the full name, and finally the parent accessor, so a call
 * only sees imports recorded before it.
 */
package SelveVik;

import java.util.Vector;

/**
 * Helper to resolve library calls that are qualified with import prefix
 */

class ImportResolver implements TableAccessor {

  class Import {
    public ChildLookup library;
    public String prefix;
    public String libraryName;

    public Import(String n, String p, ChildLookup l) {
      libraryName = n;
      prefix = p;
      library = l;
    }
  }

  public ImportResolver(TableAccessor parent, ChildLookup libraries) {
    this.parent = parent;
    libraryLoader = libraries;
  }

  private TableAccessor parent;
  private ChildLookup libraryLoader;
  private Vector imports = new Vector();
  private Vector loadedLibraries = new Vector();

  @Override
  public void recordChange(String n, String p, String a) throws CodedException2 {
    ChildLookup lib = libraryLoader.findChild(n);
    if (lib == null) {
      throw new FunctionException("rsb:import", "Could not find the library '"
          + n + "'.");
    }
    if (!loadedLibraries.contains(lib))
      loadedLibraries.add(lib);
    // A null alias becomes empty; because an unqualified name leaves the tag empty, such imports
    // are also searched for unqualified calls.
    if (a == null)
      a = "";
    if (!NameUtil.isEmpty(p)) {
      imports.add(new Import(a, p, lib));
    }
  }

  private MethodLookup findInLibraries(String name, int args)
      throws CodedException2 {
    MethodLookup l;
    for (int n = 0; n < loadedLibraries.size(); ++n) {
      l = ((ChildLookup)loadedLibraries.get(n)).findChildAt(name, args);
      if (l != null)
        return l;
    }
    return null;
  }

  @Override
  public MethodLookup getHandle(String name, int args)
      throws CodedException2 {

    MethodLookup lookup = null;
    String tag, method;
    tag = "";
    method = name;

    // Only the first dot splits: a.b.c gives tag a and method b.c, while a leading dot or no dot
    // leaves the tag empty and the method as the whole name.
    int di = name.indexOf('.');
    if (di > 0) {
      tag = name.substring(0, di);
      method = name.substring(di + 1);
    }
    if (tag != null)
      lookup = findImported(tag, method, args);
    // Library-wide and parent lookups use the full unsplit name.
    if (lookup == null)
      lookup = findInLibraries(name, args);
    if (lookup == null)
      lookup = parent.getHandle(name, args);
    return lookup;
  }

  private MethodLookup findImported(String tag, String name, int args) throws CodedException2 {
    Import i;
    // try the latest imports first
    for (int n = imports.size() - 1; n >= 0; --n) {
      i = (Import)imports.get(n);
      if (i.libraryName.equals(tag)) {
        // Example: an import with alias x and prefix lib turns the call x.f into a lookup of lib.f
        // in that library.
        String method = i.prefix + '.' + name;
        MethodLookup handle = i.library.findChildAt(method, args);
        if (handle != null)
          return handle;
      }
    }
    return null;
  }
}
