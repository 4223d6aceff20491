/*
 * Finds a public method of targetClass by name and script argument count. A leading ScriptContext
 * parameter is not counted, so a method taking (ScriptContext, String) matches one script
 * argument. Hits are cached under "name:count".
 */
package SelveVik;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * A structure that enables methods on different classes to be called by the
 *  script engine.
 */
class MethodLookup {

    public Class targetClass;
    private Hashtable methodCache = null;

    public Method findMethod(String name, String[] params) {
        // The cache is created on the first lookup.
        if (methodCache == null) {
            methodCache = new Hashtable();
        }

        if (this.targetClass == null) {
            return null;
        }

        String id = name + ":" + params.length;
        if (methodCache.containsKey(id)) {
            // Only successful lookups are cached, so a name that was not found is searched again
            // on every call.
            return (Method) methodCache.get(id);
        }

        Method m;

        // Lookup the method by name and parameter count
        Method[] methods = targetClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            m = methods[i];
            if (m.getName().equals(name)) {
                Class[] ps = m.getParameterTypes();
                int pl = ps.length;
                if (pl >= 1) {
                    if (ps[0].equals(ScriptContext.class)) {
                        pl--;
                    }
                }

                // When several overloads share a name and count, the first one returned by
                // getMethods is used. Java does not specify that order.
                if (pl == params.length) {
                    methodCache.put(id, m);
                    return m;
                }
            }
        }

        return null;
    }
}
