package SelveVik;

import java.util.Vector;

/**
 * Implementation of the ScriptContext interface.
 *
 */
public class ScriptCallContext implements ScriptContext
{
  /**
   * Rowset callback object.
   */
  private Visitor callback = null;

  /**
   * Session that is calling the sub-script.
   */
  private Context session = null;

  /**
   * Item produced as a result of the call().
   */
  private RssItemWrapper outputItem = null;

  /**
   * Parent of the input item.
   */
  private RssItemWrapper auxItem = null;

  /**
   * Node used as a value to be pushed to the script.
   */
  private RssItemWrapper inputItem = null;

  /**
   * Constructor.
   */
  public ScriptCallContext(Context session)
  {
    // Store the session.
    this.session = session;

    // Get the current output.
    Attribute output = session.currentOutput();

    // Each session part is wrapped only when present, so any item may stay null; input and aux are
    // made writable and the output item is not.
    if (output != null)
    {
      this.inputItem = new RssItemWrapper(output);
      this.inputItem.setWritable(true);
    }

    // Get the current item.
    Attribute item = session.currentItem();

    if (item != null)
    {
      this.outputItem = new RssItemWrapper(item);
    }

    // Get the parent.
    Attribute parent = session.currentMeta();

    if (parent != null)
    {
      this.auxItem = new RssItemWrapper(parent);
      this.auxItem.setWritable(true);
    }

    // Get the callback object.
    this.callback = session.currentCallback();
  }

  /**
   * Constructor.
   */
  public ScriptCallContext(Context session, RssItemWrapper outputItem, RssItemWrapper inputItem, RssItemWrapper auxItem, Visitor callback)
  {
    this.session = session;

    // Both inputItem and auxItem must be non-null here because setWritable is called on them
    // directly.
    this.inputItem = inputItem;
    this.inputItem.setWritable(true);

    this.outputItem = outputItem;

    this.auxItem = auxItem;
    this.auxItem.setWritable(true);

    this.callback = callback;
  }

  /**
   * Runs the named script.
   */
  @Override
  public void removeName(String name) throws CodedException2
  {
    if (name == null)
    {
      throw new CodedException2("rsb:call", "The operation must be specified.");
    }

    // Run the script.
    session.runScript(name, null, null, null, null);
  }

  /**
   * Runs the given query.
   */
  @Override
  public void addListener(Resolvable query) throws CodedException2
  {
    // Runs the query with no items or callback.
    if (query == null)
    {
      throw new CodedException2("rsb:call", "The operation must be specified.");
    }

    session.runQuery(query, null, null, null, null);
  }

  /**
   * Invokes a script.
   */
  @Override
  public void defineFunction(String name, ResultRow input, RecordHandler handler, ResultRow aux, ResultRow item)
      throws CodedException2
  {
    invokeOn(name, null, input, handler, aux, item);
  }

  /**
   * Invokes a script, or the given query when no name is given, with the supplied items.
   */
  public void invokeOn(String name, Resolvable query, ResultRow input, RecordHandler handler, ResultRow aux, ResultRow item)
      throws CodedException2
  {
    // Local wrappers shadow the fields so this call never touches the context's own items.
    RssItemWrapper inputItem;
    RssItemWrapper auxItem;
    RssItemWrapper outputItem;

    // Check the name supplied.
    if (name == null && query == null)
    {
      throw new CodedException2("rsb:call", "The operation must be specified.");
    }

    // Check if we have an input item.
    if (input == null)
    {
      // Missing rows get fresh empty items; aux and item are made writable so the checks below
      // pass, and input is not.
      input = new RssItemWrapper(new Attribute());
    }

    // Check if we have a parent item.
    if (aux == null)
    {
      aux = new RssItemWrapper(new Attribute());
      ((RssItemWrapper)aux).setWritable(true);
    }

    // Check if we have an item.
    if (item == null)
    {
      item = new RssItemWrapper(new Attribute());
      ((RssItemWrapper)item).setWritable(true);
    }

    // Check if we received valid input.
    if (input instanceof RssItemWrapper)
    {
      inputItem = (RssItemWrapper)input;
    }
    else
    {
      // Only RssItemWrapper rows are accepted because the script runner needs the underlying
      // Attribute.
      throw new CodedException2("rsb:call", "The input item used with the call is not a valid Brightline item.");
    }

    // Check if we received valid parent.
    if (aux instanceof RssItemWrapper)
    {
      auxItem = (RssItemWrapper)aux;
    }
    else
    {
      throw new CodedException2("rsb:call", "The input item used with the call is not a valid Brightline item.");
    }

    // Check if we received valid item.
    if (item instanceof RssItemWrapper)
    {
      outputItem = (RssItemWrapper)item;
    }
    else
    {
      throw new CodedException2("rsb:call", "The input item used with the call is not a valid Brightline item.");
    }

    // Make sure the parent can be updated.
    if (!auxItem.isWritable())
    {
      // A read-only item is refused as a target, for example the output item this context gets
      // from its first constructor.
      throw new CodedException2("rsb:call", "Input item cannot be used as an output item for another operation.");
    }

    // Check if the item can be updated by this session.
    if (outputItem.isWritable() == false)
    {
      throw new CodedException2("rsb:call", "Input item cannot be used as an output item for another operation.");
    }

    // Create the callback.
    CommandSinkVisitor recordCallback = new CommandSinkVisitor(handler);

    // Check the query object.
    if (name != null)
    {
      // Run the script.
      session.runScript(name, inputItem.getItem(), recordCallback, auxItem.getItem(), outputItem.getItem());
    }
    else
    {
      // Run the script.
      session.runQuery(query, inputItem.getItem(), recordCallback, auxItem.getItem(), outputItem.getItem());
    }
  }

  /**
   * Creates a new, empty and writable item.
   */
  @Override
  public ResultRow getResult()
  {
    // Create the output item.
    Attribute item = new Attribute();

    // Create a node wrapper for the item.
    RssItemWrapper itemNode = new RssItemWrapper(item);
    itemNode.setWritable(true);

    return itemNode;
  }

  /**
   * Get the session linked to this object.
   */
  public Context getSession()
  {
    return session;
  }

  /**
   * Implementation of the ScriptContext interface.
   */
  @Override
  public ResultRow getRoot()
  {
    return outputItem;
  }

  @Override
  public ResultRow getParent()
  {
    return auxItem;
  }

  @Override
  public ResultRow getCurrent()
  {
    return inputItem;
  }

 /**
   * Removes the given value from the input item.
   */
  public void setInputValue(String value) throws CodedException2
  {
    // Remove the value.
    inputItem.removeValue(value);
  }

  /**
   * Pushes the input item to the callback.
   */
  @Override
  public void reset() throws CodedException2
  {
    // Check if the callback is null.
    if (callback == null)
    {
      throw new CodedException2("rsb:push", "Callback can't be null.");
    }

    // Push data to the callback.
    try
    {
      // Copy the item first if the session options ask for it.
      Attribute inputItem = this.inputItem.getItem();

      // When the session asks for copies, the pushed item is a copy so the callback cannot alias
      // the input that is cleared next.
      if (session.options.copyPushedItems == true)
      {
        inputItem = Attribute.copy(inputItem, true);
      }

      // Push the data.
      callback.visit(session, inputItem);
    }
    finally
    {
      // Remove the input value.
      setInputValue("*");
    }
  }

  @Override
  public void defineName(String name, String values) throws CodedException2
  {
    inputItem.setValue(name, values);
  }

  @Override
  public String lookupName(String name) throws CodedException2
  {
    return outputItem.getValue(name);
  }

  @Override
  public Object getAttribute(String name) throws CodedException2
  {
    return session.getObject(name);
  }

  @Override
  public void setAttribute(String name, Object value) throws CodedException2
  {
    session.setObject(name, value);
  }

  @Override
  public ResultRow[] evaluate(String select, ResultRow item) throws CodedException2
  {
    // The query is bound to the name on top of the session's name stack, so that stack must not be
    // empty here.
    FeedCache query = new FeedCache(session, (String) session.names.peek(), select);

    return queryItems(query, item,  null);
  }

  @Override
  public ResultRow[] evaluateTwo(String select, ResultRow item, ResultRow aux) throws CodedException2
  {
    FeedCache query = new FeedCache(session, (String) session.names.peek(), select);

    return queryItems(query, item,  aux);
  }

  @Override
  public Object getValue(String name)
  {
    return session.createService(name);
  }

  /**
   * Row arguments must be RssItemWrapper or null; any other row type fails the cast.
   */
  private ResultRow[] queryItems(FeedCache query, ResultRow item, ResultRow aux)
      throws CodedException2
  {
    // Extract the proper items.
    Attribute attribute = null;
    Attribute parent = null;

    if (item != null)
    {
      attribute = ((RssItemWrapper)item).getItem();
    }

    if (aux != null)
    {
      parent = ((RssItemWrapper)aux).getItem();
    }

    Attribute currentParent = null;

    if (auxItem != null)
    {
      currentParent = auxItem.getItem();
    }

    // Execute the query.
    Vector results = session.selectItems(query, attribute, parent, currentParent);

    // Get the output items.
    ResultRow[] itemNodes = new ResultRow[results.size()];
    // Each result is wrapped in a new RssItemWrapper that is not marked writable.
    for (int i = 0; i < results.size(); i++)
    {
      itemNodes[i] = new RssItemWrapper((Attribute)results.get(i));
    }

    return itemNodes;
  }
}
