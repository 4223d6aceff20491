/*
 * Runs a chain of formatter calls to build one string. The first formatter produces the starting
 * result from the value selector's output: in mode 0 it is evaluated against a context item, which
 * is the current item, the "_feeds" item for values starting with '@', or an item named by the
 * formatter selector; in mode 1 it calls a static function named by the formatter selector. Every
 * later formatter transforms the previous result through evaluateValue. With no formatters the
 * result is "".
 */
package SelveVik;

import java.util.Vector;

class ValueFormatter
{
   /**
    * 0 selects item-based evaluation, 1 a static function call; any other value leaves the first
    * step's result as "".
    */
   int mode = 0;
   FormatParser valueSelector;
   FormatParser formatterSelector;
   Vector formatters = new Vector();

   public String format(Context context, XmlElement element) throws CodedException2
   {
      String result = "";
      for(int i=0; i< formatters.size(); i++)
      {
         FormatterCall formatter = (FormatterCall)formatters.elementAt(i);
         if (i == 0){
            String value = null;
            Attribute item = null;
            if (valueSelector != null)
               value = valueSelector.evaluate(context);
            if (mode == 0)
            {
               boolean output = false;
               // Passed to the formatter as 2 by default and 4 for the feed-item case.
               int attr = 2;
               if (formatterSelector == null)
               {
                  output = true;
                  item = context.currentItem();
                  // a value starting with '@' addresses the feed item instead of the current one
                  if (value != null && value.length() > 0
                        && value.charAt(0) == '@')
                  {
                     attr = 4;
                     item = context.ensureItem("_feeds");
                  }
               } else{
                  // The named item is looked up, and output is enabled only when its name starts
                  // with "_".
                  if (formatterSelector.evaluate(context).startsWith("_"))
                     output = true;
                  item = context.findItem(formatterSelector.evaluate(context));
                  if (item == null) throw new ContextualException("rsb:format", "Item " + formatterSelector.evaluate(context) + " specified in the formatter, does not exist.", element);
               }
               
               // The '@' is stripped before evaluation, so "@title" is passed as "title".
               if (attr == 4)
                  result = formatter.evaluate(context, item, output, value.substring(1), attr);
               else
                  result = formatter.evaluate(context, item, output, value, attr);
            } else if (mode == 1){
               String function_name = null;
               if (formatterSelector != null)
                  function_name = formatterSelector.evaluate(context);
               result = formatter.evaluateStaticFunction(context, function_name, value);
            }
         } else{
            // Later formatters receive the running result, so each step feeds the next.
            result = formatter.evaluateValue(context, result);
         }
      }
      return result;
   }
}
