/*
 * Models an include element in a script. The constructor validates the element's attributes and
 * may resolve the target at once, while accept and include resolve the target against the running
 * context and execute it. Resolution tries script loading and data-item lookup through NameUtil
 * and falls back to parsing the file with a new RsbScriptHandler. It attaches parsed roots under
 * this element and caches the outcome per path. An include stack on the context options limits
 * nesting depth, and elements with a language attribute are skipped at run time.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents an include directive in a script.
 */


public class IncludeDirective implements Visitable {
    static final NameSet INCLUDE_TAGS = new NameSet("include", "rsb:include", "api:include", "arc:include");

    private String path = null;
    private XmlElement tag;
    private FormatParser source;
    /**
     * One table holds both file text, keyed by resolved file path, and resolved scripts, keyed by
     * the unresolved include path.
     */
    private Hashtable cache = new Hashtable();
    private String language = null;
    private String basePath = null;

    public IncludeDirective(XmlElement tag) throws ConfigError, ContextualException {
        this.tag = tag;
        this.path = INCLUDE_TAGS.resolveForRequest(tag);
        this.basePath = this.tag.source.baseUri;
        boolean resolveLocal = false;

        for (Enumeration attributes = this.tag.attributes.elements(); attributes.hasMoreElements();) {
            XmlAttribute2 pair = (XmlAttribute2)attributes.nextElement();
            String name = pair.getName();
            String value = pair.getValue();

            // File and document prefixes match in any letter case, while resolvelocal and language
            // must be lower case; any other attribute name, such as src, rejects the element.
            if (name.toLowerCase().startsWith("file") || name.toLowerCase().startsWith("document")) {
                this.source = new FormatParser(value, this.tag);
            } else if (name.startsWith("resolvelocal")) {
                if (value.toLowerCase().equals("true"))
                    resolveLocal = true;
            } else if (name.startsWith("language")) {
                this.language = value;
            } else {
                throw new ConfigError(getName(), "Unknown attribute " + name + ".", this.tag);
            }
        }

        // A language element must name a non-empty file; accept and include skip such elements,
        // and their file text is read through getContent.
        if (this.language != null && (this.source == null || this.source.toString().equals("")))
            throw new ConfigError(getName(), "The file to be included must be specified when language is set.", this.tag);

        // With resolvelocal set, the target is resolved statically at construction against the
        // base path. Its result is published on the tag scope, and the script is cached for later
        // runs.
        if (resolveLocal && this.language == null && this.source != null) {
            ExecutableScript dataItem = resolveInclude(null, this.source.toString(), true);
            if (dataItem != null) {
                this.tag.getScope().includeResult = dataItem.getResult();
            }
        }
    }

    @Override
    public void accept(Context context) throws CodedException2 {
        if (this.language != null)
            return;

        // The finally block pairs the start and end notifications, and an error is reported before
        // it is rethrown.
        context.setLocation(this.tag.location);
        context.notifyStart(this);

        try {
            include(this, context);
        } catch (CodedException2 ex) {
            context.notifyError(this, ex);
            throw ex;
        } finally {
            context.notifyEnd(this);
        }
    }

    public static void include(IncludeDirective script, Context context) throws CodedException2 {
        if (script.language != null)
            return;

        // The source expression is evaluated in the running context, so the target may differ per
        // run; the source must be non-null here.
        ExecutableScript dataItem = script.resolveInclude(context, script.source.evaluate(context), false);
        if (dataItem != null) {
            // More than 200 results already on the stack is treated as a circular include. Push
            // and pop are paired, so the depth returns to its prior value even when the script
            // throws.
            if (context.options.includeStack.size() > 200)
                throw new ConfigError(script.getName(), "Unable to include file because scripts circular references.", script.tag);

            context.options.includeStack.push(dataItem.getResult());
            try {
                dataItem.handle(context);
            } finally {
                context.options.includeStack.pop();
            }
        }
    }

    public String getLanguage() {
        return this.language;
    }

    public String getContent() throws ConfigError {
        // Text is cached under the resolved path, so a successful read is reused on later calls.
        String key = NameUtil.resolveFile(null, this.basePath, this.source.toString());

        if (this.cache.containsKey(key))
            return (String)this.cache.get(key);

        String content = null;

        try {
            content = NameUtil.readFile((ScriptContext) null, key);
        } catch (CodedException2 ex) {
            throw new ConfigError(getName(), "Unable to read the file specified in include." + ExceptionUtils.messageOf(ex), this.tag);
        }

        this.cache.put(key, content);

        return content;
    }

    private ExecutableScript resolveInclude(Context context, String path, boolean staticResolution) throws ConfigError {
        try {
            String cachingPath = path;
            String originalPath = path;
            String containers = this.basePath;
            ExecutableScript dataItem = null;

            // The lookup uses the path as given, before prefix stripping or resolution, matching
            // the key stored at the end.
            if (this.cache.containsKey(originalPath))
                return (ExecutableScript)this.cache.get(originalPath);

            if (path == null || path.equals(""))
                return null;

            if (path.startsWith("compiled://"))
                path = path.substring("compiled://".length());

            // Paths with a tilde are resolved through resolvePath and also become the caching path
            // passed to loadDataItem; other paths are resolved against the base path when one is
            // known.
            if (path.indexOf('~') != -1) {
                path = NameUtil.resolvePath(context, path);
                cachingPath = path;
            } else {
                if (containers != null) {
                    path = NameUtil.resolveFile(context, containers, path);
                }
            }

            String script = path;
            String host = NameUtil.getParentPath(path);
            if (context != null) {
                ResolvedLocation location = NameUtil.resolveLocation(context, path);
                host = location.value;
                script = location.name;
            }

            // Static resolution runs without a context, so the host becomes the base path rather
            // than the parent of the resolved path.
            if (staticResolution) {
                host = containers;
            }

            // When flag 1 is set, script loading is tried before the data item lookup. A new
            // RsbScriptHandler is the last fallback.
            if (ConnectionConfig.isFlagSet(1)) {
                dataItem = NameUtil.loadScript(context, script, host);
            }

            if (dataItem == null) {
                dataItem = NameUtil.loadDataItem(context, path, this.basePath, cachingPath);
            }

            if (dataItem == null) {
                dataItem = NameUtil.loadScript(context, script, host);
            }

            if (dataItem == null) {
                RsbScriptHandler scriptRunner = new RsbScriptHandler(script, host);
                scriptRunner.parseScriptFile();
                dataItem = scriptRunner;
            }

            // Any handler-based result, including the fallback above, has its root attached under
            // the include element with the parent link set in both directions.
            if (dataItem instanceof RsbScriptHandler && this.tag != null) {
                XmlElement scriptNode = ((RsbScriptHandler)dataItem).root;
                this.tag.addChild(scriptNode);
                scriptNode.setParent(this.tag);
            }

            this.cache.put(originalPath, dataItem);

            return dataItem;
        } catch (Exception ex) {
            // Every failure, including a missing file, is rethrown as ConfigError naming the path,
            // which may already be in resolved form.
            throw new ConfigError(getName(), "Could not include file " + path + ". " + ExceptionUtils.messageOf(ex), this.tag);
        }
    }

    public String getName() {
        return this.path;
    }
}
