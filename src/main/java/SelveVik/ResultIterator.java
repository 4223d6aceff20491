/*
 * Streams the rows of a script run: open resolves the owner into a file through the factory and
 * opens a result queue on it, readRecords drains that queue into a list, and close aborts it if it
 * is unfinished.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class ResultIterator extends AbstractSession
{
  private Visitor statement;
  private ResultQueueIterator cursor;

  public ResultIterator(ScriptLoader factory, ScriptContext config, Object owner, Hashtable properties,
                     Visitor statement)
  {
    super(factory, config, owner, properties);
    this.statement = statement;
  }

  @Override
  public void open() throws Exception
  {
    PropertyEntry source;
    Hashtable args;

    // The owner must be a String. If it does not resolve, cursor stays null, readRecords returns an
    // empty list and cancel does nothing.
    source = factory.resolveFile((String)owner);
    if (source != null)
    {
      // A null properties table is replaced by an empty one, so the reader always gets a table.
      args = (properties == null) ? new Hashtable() : properties;
      cursor = factory.openScriptReader(settings, source, args, statement);
    }

    if (cursor != null)
    {
      cursor.setOverflowPolicy(1);
      cursor.setTimeout(-1);

      if (statement instanceof StateListener)
        cursor.setStateListener((StateListener)statement);
    }
  }

  @Override
  public List<ResultRow> readRecords() throws CodedException2
  {
    List<ResultRow> results;

    results = new ArrayList<ResultRow>();
    if (cursor == null)
      return results;
    // Returns only after the cursor reports finished or awaitItem returns false, so one call
    // collects every remaining row.
    while (!cursor.isFinished() && cursor.awaitItem(-1))
    {
      results.add(cursor.fetchResult());
    }

    return results;
  }

  @Override
  public void close()
  {
    if (cursor != null && !cursor.isFinished())
    {
      // An already finished cursor is left alone, and calling close before open, or after a failed
      // resolve, does nothing.
      cursor.abort(new BreakOutsideException(null));
    }
  }
}
