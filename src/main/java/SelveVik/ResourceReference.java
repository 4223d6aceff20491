package SelveVik;

/**
 * <p>Title: Reference to a named definition.</p>
 */

class ResourceReference implements ExecutableScript {

  private String name;
  private String prefix;
  private String pkg;
  private ExecutableScript value = null;


  public ResourceReference(String prefix, String pkg) throws CodedException2 {
    this.prefix = prefix;
    this.pkg = pkg;
    // The definition name is the package plus the simple name taken from the prefix.
    name = ClassFileNames.getPackageName(prefix) + "." + ClassFileNames.getClassName(prefix);
  }

  /**
   * Gets a value indicating whether the reference is resolved.
   * @return A boolean value.
   */
  public boolean isResolved() {
    return (value != null);
  }

  /**
   * Resolves this reference in the specified context.
   * @param context The <b>Context</b> object.
   * @throws CodedException2 A resolution error is encountered.
   */
  public void resolve(Context context) throws CodedException2 {
    value = context.resolveDefinition(this.name);
    setForwardPath(context, value, pkg, prefix);
  }

  /**
   * Gets the result stored in the named definition.
   * @return a <b>OperationRef</b> object.
   */
  @Override
  public OperationRef getResult() {
    // Fails if resolve has not been called first, because value is still null.
    return value.getResult();
  }

  /**
   * Handles the named definition.
   * @param context The <b>Context</b> object.
   * @throws CodedException2 A general error is encountered.
   */
  @Override
  public void handle(Context context) throws CodedException2 {
    value.handle(context);
  }

  /**
   * Resolves old path-based names to allow for old-style scoping.
   */
  public static void setForwardPath(Context context, ExecutableScript value, String pkg, String prefix) {
    // If resolving the file fails, the original pkg and prefix are kept unchanged.
    try {
      prefix = RsbUtils.toForwardSlashes(RsbUtils.resolveFile(context, pkg, prefix));
      int i = prefix.lastIndexOf('/');
      // Takes the directory part of the forward-slash path; a path with no slash, or a leading
      // one, gives an empty name.
      if (i > 0) {
        pkg = prefix.substring(0, i);
      } else {
        pkg = "";
      }
    } catch (Exception ex) {
    }
    value.getResult().setName(pkg);
    value.getResult().setSourcePath(prefix);
  }
}
