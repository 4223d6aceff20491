package SelveVik;

import java.sql.Types;

class BigIntType extends AggregateFunctionBase
{
  public BigIntType(  )
  {
     // The rank function kind with a BIGINT result type.
     super(  WIN_RANK_FUNCTION,Types.BIGINT );
  }
}
