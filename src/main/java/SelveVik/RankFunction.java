/*
 * Window rank aggregate whose result is typed as SQL BIGINT.
 */
package SelveVik;

import java.sql.Types;

class RankFunction extends AggregateFunctionBase
{
  public RankFunction(  )
  {
     super(  WIN_RANK_FUNCTION,Types.BIGINT );
  }
}
