/*
 * Shares one URL class loader per parent directory. forPath keys a static table by the path's
 * parent in upper case. It creates the loader on first use, with the thread's context loader as
 * parent and inside a privileged action, and then adds the file's URL. addURL skips URLs the
 * loader already has.
 */
package SelveVik;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Hashtable;

public class ProxyClassLoader
    extends URLClassLoader {
  private static Hashtable loaders = new Hashtable();

  public ProxyClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  public static ProxyClassLoader forPath(String path) throws Exception{
    // Because the key is upper-cased, paths whose parent directories differ only in case share one
    // loader.
    String internalPath = StringUtil.toUpperCaseInvariant(StringUtil.getParentPath(path));
    // Lookup and insert run under the table's lock, so concurrent calls for one directory get the
    // same loader.
    synchronized(ProxyClassLoader.loaders){
      URL url = (new File(path)).toURL();
      ProxyClassLoader loader;

      if(ProxyClassLoader.loaders.containsKey(internalPath)){
        loader = (ProxyClassLoader) ProxyClassLoader.loaders.get(internalPath);
      }else{
        URL[] urls = new URL[]{url};
        loader = ProxyClassLoader.createPrivileged(urls, Thread.currentThread().getContextClassLoader());
        ProxyClassLoader.loaders.put(internalPath, loader);
      }
      // This also runs for a newly created loader, which already holds the URL, so the duplicate
      // check in addURL makes it a no-op.
      loader.addURL(url);
      return loader;
    }
  }

  @Override
  public void addURL(URL url){
    if(!Arrays.asList(this.getURLs()).contains(url)){
      super.addURL(url);
    }
  }

  public static ProxyClassLoader createPrivileged(final URL[] urls, final ClassLoader parent){
    return (ProxyClassLoader) AccessController.doPrivileged(new PrivilegedAction() {

      public ProxyClassLoader createLoader(){
        return new ProxyClassLoader(urls, parent);
      }

      @Override
      public Object run(){
        return createLoader();
      }
    });
  }
}
