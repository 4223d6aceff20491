/*
 * Implements TIMEDIFF for two arguments. Each may be a DateTime or a string parsed as one, and the
 * signed difference is returned as text in the form +HH:MM:SS or -HH:MM:SS.
 */
package SelveVik;

/**
 * 
 * function: 
 * TIMEDIFF(datetime_expr1,datetime_expr2)
 *
 */
class TimeDiffFunction extends FunctionBase
{
  public TimeDiffFunction( MySqlServer server ){
    super( server, "TIMEDIFF", 12, 2, 2 );
  }

  
  @Override
  public Object invoke( FunctionCallContext ctx, Object[] values )
      throws Exception
  {
    DateTime ts1 = null;
    if(values[0] instanceof String){
      ts1 = DateTime.parse((String)(values[0]) );
    }else{
      ts1 = (DateTime)values[0];
    }
    
    DateTime ts2 = null;
    if(values[1] instanceof String){
      ts2 = DateTime.parse((String)(values[1]) );
    }else{
      ts2 = (DateTime)values[1];
    }
    
    // Whole seconds, truncated toward zero.
    int diffSeconds = (int)((ts1.getJavaDate().getTime() - ts2.getJavaDate().getTime())/1000);
    char[] chars = new char[]{'+','0','0',':','0','0',':','0','0'};
    if(diffSeconds < 0){
      chars[0] = '-';
      diffSeconds = -diffSeconds;
    }
    int seconds = diffSeconds % 60;
    // Example: if ts1 is one hour, two minutes and five seconds after ts2, that is 3725 seconds,
    // which gives +01:02:05.
    chars[8] += (seconds%10);
    if(seconds >= 10){
      chars[7] += seconds/10;
    }
    int minutes = diffSeconds / 60;
    int hrs = minutes / 60;
    minutes = minutes % 60;
    chars[5] += (minutes%10);
    if(minutes >= 10){
      chars[4] += minutes/10;
    }
    chars[2] += hrs%10;
    if(hrs >= 10){
      chars[1] += hrs/10;
    }
    
    // Two digit slots cannot hold 100 hours or more, so the hour count is then written in full.
    // For example, 360000 seconds gives +100:00:00.
    if(hrs >= 100){
      return String.valueOf(chars[0]) + Integer.toString(hrs) + new String(chars, 3, 6);
    }
    return new String(chars);
  }
}
