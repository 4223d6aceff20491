/*
 * Implements FROM_UNIXTIME with one or two arguments, turning a numeric time into a DateTime
 * through a GMT calendar.
 */
package SelveVik;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FromUnixtimeFunction extends SqlFunction
{
   public FromUnixtimeFunction()
   {
      super("FROM_UNIXTIME", 93, 1, 2);
   }

   @Override
   public Object invoke(FunctionCallContext context, Object[] args) throws Exception
   {
      this.checkArgCount(args);
      long time = calendar.readLong(args[0], -1L);
      boolean inSeconds = true;
      if (args.length > 1)
      {
         // Without a second argument the value counts as seconds.
         inSeconds = calendar.readBoolean(args[1], true);
      }

      // the optional second argument tells whether the value is given in seconds
      if (inSeconds)
      {
         // For example 90 seconds becomes 90000 milliseconds.
         time *= 1000L;
      }

      return fromMillis(time);
   }

   private DateTime fromMillis(long millis) throws Exception
   {
      try
      {
         GregorianCalendar gmtCalendar = new GregorianCalendar();
         gmtCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
         gmtCalendar.setTimeInMillis(millis);
         return new DateTime(gmtCalendar.getTime());
      }
      catch (Exception e)
      {
         // Any conversion failure is rethrown as a function error carrying the original message.
         throw SqlFunctionMessages.newException("Function", e.getMessage(), new Object[0]);
      }
   }
}
