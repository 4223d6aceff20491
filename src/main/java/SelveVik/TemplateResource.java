package SelveVik;

/**
 * The source of a script call (NameUtil.createSource): loads the script a resource name names and
 * runs it in the context. resource:// and jar:// name an embedded script, database:// a script the
 * database script returns, compiled:// a compiled script class, template:// and Excel files a rich
 * template; any other name is a script file. Query parameters of the name go to the current item.
 */
class TemplateResource implements ColumnAction {

  private final String resourceName;
  /** Directory relative names in the script resolve against; null: the script's own folder. */
  private final String basePath;
  private ExecutableScript handler = null;

  public TemplateResource(Context context, String resourceName) {
    this(context, resourceName, null);
  }

  public TemplateResource(Context context, String resourceName, String basePath) {
    this.resourceName = resourceName;
    this.basePath = basePath;
  }

  @Override
  public void apply(Context context, boolean allowExecuteOnly) throws CodedException2 {
    Attribute input = context.currentItem();
    String path = NameUtil.parseQueryParams(resourceName, input != null ? input : new Attribute());
    // The parsed script is kept, so a source that runs again does not parse it again.
    if (handler == null)
      handler = load(context, path);
    handler.handle(context);
  }

  private ExecutableScript load(Context context, String path) throws CodedException2 {
    String lower = path.toLowerCase();
    String dir = basePath != null ? basePath : NameUtil.getParentPath(path);
    ExecutableScript result = null;

    if (lower.startsWith("resource://") || lower.startsWith("jar://")) {
      String name = path.substring(path.indexOf("://") + 3);
      // Embedded macros are registered under their upper-cased names (NameUtil.openUrlSource).
      String text = NameUtil.getResourceText(name.toUpperCase());
      if (text == null)
        text = NameUtil.readResourceText(name);
      result = parse(dir, path, text);
    } else if (lower.startsWith("database://")) {
      String name = path.substring("database://".length());
      result = parse(dir, path, NameUtil.runDatabaseScript(context, name));
    } else if (lower.startsWith("compiled://")) {
      result = context.resolveDefinition(path.substring("compiled://".length()));
    } else if (lower.startsWith("template://") || lower.endsWith(".xlsx") || lower.endsWith(".xltx")) {
      result = new RichTemplateStub(path, NameUtil.getFileName(path));
    } else {
      result = NameUtil.loadScript(context, path, dir);
    }

    if (result == null)
      throw new CodedException2("rsb:call", "The script '" + path + "' could not be found.");
    return result;
  }

  private static ExecutableScript parse(String dir, String name, String text) throws CodedException2 {
    if (text == null)
      return null;
    RsbScriptHandler script = new RsbScriptHandler(null);
    script.parseSource(dir, name, text, null, null);
    return script;
  }
}
