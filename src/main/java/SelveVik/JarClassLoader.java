/*
 * Loads classes from one jar file child-first. The jar's non-directory entry names are indexed at
 * construction, and any class whose entry is in that index is defined by this loader instead of
 * its parent. All other names use normal parent delegation.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarClassLoader extends URLClassLoader
{
    private Set entries;

    public JarClassLoader(String jarFileName, ClassLoader parent) throws IOException
    {
        super(new URL[]{new File(jarFileName).toURL()}, parent);

        indexJar(jarFileName);
    }

    private void indexJar(String jarFileName) throws IOException
    {
        // A synchronized set, because loadClass can be called from several threads; the jar is
        // closed in finally even if enumeration fails.
        entries = Collections.synchronizedSet(new HashSet());
        JarFile jar = new JarFile(jarFileName);
        try
        {
            for (Enumeration e = jar.entries(); e.hasMoreElements();)
            {
                JarEntry entry = (JarEntry) e.nextElement();
                if (!entry.isDirectory())
                    entries.add(entry.getName());
            }
        }
        finally
        {
            jar.close();
        }
    }

    private String toEntryName(String name)
    {
        // Maps a binary name to a jar entry name, so a.b.C$D becomes a/b/C$D.class.
        return name.replace('.', '/') + ".class";
    }

    @Override
    public Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        if (!entries.contains(toEntryName(name)))
            return super.loadClass(name, resolve);

        Class cls = findLoadedClass(name);
        if (cls == null)
            cls = findClass(name);

        if (cls != null && resolve)
            resolveClass(cls);

        return cls;
    }
}
