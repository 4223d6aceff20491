/*
 * Runs a mocked row fetch through a DataAccessModel and reports its start and outcome to the
 * schema source's tracer.
 */
package SelveVik;

public class MockQueryRunner
{
  private SchemaSource db;
  private DataAccessModel dal;
  private boolean p_inQuotes;

  public MockQueryRunner(DataAccessModel dal, SchemaSource db, boolean p_inQuotes)
  {
    this.db = db;
    this.dal = dal;
    this.p_inQuotes = p_inQuotes;
  }

  public ResultRowCursor execute(int maxRows) throws Exception
  {
    ResultRowCursor rs = null;
    Exception err = null;
    PacketVisitor tr = ExecModel.getTracer(db);
    try
    {
      tr.visitNamed(db, "Executing mocking query.");
      rs = dal.fetchRows(db, maxRows, !p_inQuotes);
      return rs;
    }
    catch (Exception x)
    {
      err = x;
      throw x;
    }
    finally
    {
      // Runs on both success and failure. The tracer gets either a null error with the rows, or
      // the exception with null rows. On failure the exception is rethrown after this call.
      tr.visitError(err, rs);
    }
  }
}
