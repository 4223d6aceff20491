package SelveVik;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class PluginLoader {

    /**
     * Guards methodCache across threads; the lookup between the two locked blocks is not locked,
     * so two threads may both look up and store the same key.
     */
    private static final Object cacheLock = new Object();
    private static final Hashtable methodCache = new Hashtable();

    private ProviderLogger logger;

    public static Object newInstance(Class clazz)
                        throws InstantiationException, IllegalAccessException {
            // Class.newInstance needs an accessible no-argument constructor and passes on any
            // exception it throws unchecked.
            return clazz.newInstance();
    }

    /**
     * Loads a feed formatter (handle type 4).
     */
    public ResultFormatter getFeedFormatter(String aScriptName,Context context)
                    throws CodedException2 {
            Object obj = loadInstance(aScriptName, 4,context);
            if (obj == null) {
                throw new CodedException2("rsb:load_formatter", "The formatter '"
                                + aScriptName + "' could not be found.");
            }
            return (ResultFormatter) obj;
    }

    /**
     * Loads a formatter (handle type 2).
     */
    public StringArrayFunction getFormatter(String aScriptName,Context context)
                    throws CodedException2 {
            Object obj = loadInstance(aScriptName, 2,context);
            if (obj == null) {
                throw new CodedException2("rsb:load_formatter", "The formatter '"
                                + aScriptName + "' could not be found.");
            }
            return (StringArrayFunction) obj;
    }

    /**
     * Loads an item formatter (handle type 3).
     */
    public ValueEvaluator getItemFormatter(String aScriptName,Context context)
                    throws CodedException2 {
            Object obj = loadInstance(aScriptName, 3,context);
            if (obj == null) {
                throw new CodedException2("rsb:load_formatter", "The formatter '"
                                + aScriptName + "' could not be found.");
            }
            return (ValueEvaluator) obj;
    }

    /**
     * Loads an operation (handle type 1).
     * 
     * @param aScriptName
     *            The name of the operation to load.
     * @return The instance of the object that represents the operation.
     */
    public Resolvable getOperation(String aScriptName,Context context)
                    throws CodedException2 {
            Object obj = loadInstance(aScriptName, 1,context);
            if (obj == null) {
                throw new CodedException2("rsb:load_operation", "The operation '"
                                + aScriptName + "' could not be found.");
            }
            return (Resolvable) obj;
    }

    public ExecutableScript getCompiledScript(String aScriptName,Context context) throws CodedException2{
        MethodLookup m = context.getEngine().getHandle(aScriptName, 5);
        if ((m == null)||(m.targetClass == null))
        {
            throw new CodedException2("rsb:load_compiled_script", "The compiled script type '"
                            + aScriptName + "' could not be found.");
        }
        
        Object obj=null;
        try {
            obj = newInstance(m.targetClass);
            return (ExecutableScript) obj;
        } catch (Exception e) {
                // The logger is never set here, so without one the failure is reported only
                // through the thrown exception.
                if (logger != null) {
                        logger.logException(
                                        "Error while instantiating compiled script object", e);
                }
                throw new CodedException2("rsb:load_compiled_script",
                                "Unable to instantiate class " + aScriptName
                                                + ". " + e.getMessage());
        }
    }
    
    /**
     * Retrieves a function in the current provider. Found methods are cached
     * by class name, function name and argument count.
     * 
     * @param aClassName
     *            The name of the class.
     * @param aFunction
     *            The name of the function.
     * @param args
     *            The arguments used for the lookup; may be null.
     * @return The method that represents the function.
     * @throws CodedException2
     *             If the function could not be found.
     */

    public Method getFunction(String aClassName, String aFunction,
                    String[] args,Context context) throws CodedException2 {
            int argsLength = (args == null ? 0 : args.length);
            // The key holds only the argument count, e.g. "C.f:2", so overloads with the same
            // count share one cached Method.
            String cacheName = aClassName + "." + aFunction + ":" + argsLength;
            // Check if we already looked it up before.
            synchronized (cacheLock) {
                if (methodCache.containsKey(cacheName)) {
                    return (Method) methodCache.get(cacheName);
                }

            }

            Method m = null;
            MethodLookup exec = context.getEngine().getHandle(aClassName, 1);
            if (exec == null || exec.targetClass == null)
                throw new CodedException2("rsb:load_function",
                                "The function type '" + aClassName
                                                + "' could not be found.");
            // The lookup receives the actual args, but the result is cached for all calls with the
            // same count.
            m = exec.findMethod(aFunction, args);
            if (m == null)
                throw new CodedException2("rsb:load_function",
                                "The function '" + aFunction
                                                + "' could not be found.");
            synchronized (cacheLock) {
                methodCache.put(cacheName, m);
            }
            return m;
    }

    /**
     * Load the specified operation instance.
     * 
     * @param aScriptName
     *            The name of the operation.
     * @return The instance, or null if no handle was found.
     * @throws CodedException2
     *             Thrown if the instance could not be created.
     */
    Object loadInstance(String aScriptName, int mode,Context context)
                    throws CodedException2 {
        TableAccessor engine = context.getEngine();
        //Transforming class name to OPS form
        String opsName=NameUtil.toOpsFormat(aScriptName);
        if (opsName == null) {
            opsName = aScriptName;
        }
        Object obj = null;
        MethodLookup exec = null;

        // Formatters (modes 2, 3 and 4) try their package with a lowercased name, then with the
        // name as given, then with no package; operations try "rssbus." plus the ops name, then
        // the ops name alone.
        if (exec == null
                        && (mode == 2
                                        || mode == 3
                                        || mode == 4)) {
              String fName=aScriptName;
              String packageName = "";
              if (mode == 2) {
                      packageName = "rssbus.formatters.";
              } else if (mode == 3) {
                      packageName = "rssbus.itemformatters.";
              } else if (mode == 4) {
                      packageName = "rssbus.feedformatters.";
              }

              String formatterClass = null;
              // Prepend the package of the formatter type, with the lowercase name first.
            if (exec == null) {
                    formatterClass = packageName + fName.toLowerCase();
                    exec = engine.getHandle(formatterClass,mode);
            }

              // If not found yet (with lowercase), let's try the actual name.
            if (exec == null) {
                    formatterClass = packageName + fName;
                    exec = engine.getHandle(formatterClass,mode);
            }

            // Try the name without a package.
            if (exec == null) {
                  exec=engine.getHandle(fName, mode);
              }
        } else {
            // First, check the rssbus package.
            if (exec == null) {
                exec = engine.getHandle("rssbus." + opsName, mode);
            }
            // If not in the rssbus package, try the name itself.
            if (exec == null) {
                exec = engine.getHandle(opsName, mode);
            }
        }

        try {
                // A handle without a target class is treated as not found, so callers get null and
                // throw their own "could not be found" error.
                if (exec == null || exec.targetClass == null) {
                        obj = null;
                } else {
                        obj = newInstance(exec.targetClass);
                }
        } catch (Exception e) {
                if (logger != null) {
                        logger.logException(
                                        "Error while instantiating operation/formatter object", e);
                }
                throw new CodedException2("rsb:load_operation",
                                "Unable to instantiate class " + aScriptName
                                                + ". " + e.getMessage());
        }

        return obj;
    }
}
