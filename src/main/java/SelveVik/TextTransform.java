package SelveVik;

class TextTransform {

  private int m_position;
  private Routine m_translate;
  private FunctionCallContext m_tc;

  /* pre-allocated parameter list for actual evaluation (saving a few allocations) */
  private Object[] m_params = new Object[1];


  public TextTransform(int position, String fmt, ConnectionView host)
      throws Exception {

    // An empty or null format leaves m_translate null, so apply must only be called when
    // hasExpression() is true.
    m_translate = StringUtil.isEmpty(fmt) ? null : compileExpression(host, fmt);
    m_position = position;

    if (m_translate != null) {
      // The evaluation context is only needed for invoked expressions, so it is built only when a
      // translator was compiled.
      m_tc = new SqlFunctionExpression.ContextAdapter(((ConnectionContext) host).getHost());
      m_params = new Object[1];
    }
  }

  /**
   * Wraps the format name as a one-argument function call on a string column and binds it against
   * the host.
   */
  private Routine compileExpression(
      ConnectionView host,
      String fmt) throws Exception {
    // build a call of the named function with a single string argument
    CloneableList<AbstractNode> params = new CloneableList<AbstractNode>();
    params.add(new NamedValueRef(ValueType.STRING, "any"));
    FunctionCallExpr node = new FunctionCallExpr(fmt, params);
    ExpressionResolver op = ExpressionConverter.INSTANCE.convertFunction(node);
    return op.compile(((ConnectionContext) host).getHost());
  }

  public int getPosition() {
    return m_position;
  }

  public AbstractNode apply(AbstractNode e) throws Exception {
    Object value = null;
    String str = e.getValue().asString("");

    // When this is true, the translator's name is used: UPPER and LOWER are
    // applied here, and any other name becomes a new function call.
    if (m_translate.isServerSide()) {
      // handle built-in transformers
      if (StringUtil.equalsIgnoreCase(m_translate.getName(), "UPPER")) {
        value = str == null ? null : str.toUpperCase();
      } else if (StringUtil.equalsIgnoreCase(m_translate.getName(), "LOWER")) {
        value = str == null ? null : str.toLowerCase();
      } else { // create new function on the fly with the column as parameter
        CloneableList<AbstractNode> params = new CloneableList<AbstractNode>();
        params.add(e);

        // Returns an unevaluated call with the original operand as its only argument, so the
        // conversion step below is skipped.
        return new FunctionCallExpr(m_translate.getName(), params);
      }
    } else {
      // The shared one-slot array is reused on every call, so apply must not run concurrently on
      // one instance.
      m_params[0] = str;
      value = m_translate.invoke(m_tc, m_params);
    }

    // A non-string result leaves the operand unchanged rather than replacing it with a literal.
    if (value instanceof String) {
      return new NamedValueRef(new TypedValue(ValueType.STRING, (String) value));
    } else {
      return e;
    }
  }

  public boolean hasExpression() {
    return m_translate != null;
  }

  public String getExpressionText() {
    return m_translate != null ? m_translate.getName() : "";
  }
}
