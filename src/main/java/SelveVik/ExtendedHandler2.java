package SelveVik;

/**
 * Adds only constructors to S3ClientFacade.
 */
public class ExtendedHandler2
  extends S3ClientFacade
{

  public ExtendedHandler2()
  {
    super();
  }

  public ExtendedHandler2( ExtendedResultSource a_Cursor )
  {
    super( a_Cursor );
  }

}
