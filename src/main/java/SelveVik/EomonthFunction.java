/*
 * Computes the last day of a date's month, optionally shifted by a whole number of months. It
 * moves one month past the target month, takes that month's first day and steps back one day.
 */
package SelveVik;

public class EomonthFunction extends SqlFunction {
	public EomonthFunction() {
		super("EOMONTH", 91, 1, 2);
	}
	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		// A null start date yields null, while an empty string falls through to the final
		// invalid-date exception.
		if(isNullValue(args[0]) == true) {
			return null;
		}
 		String start_date = calendar.asString(args[0], null);
	    String month_to_add = "";
	    if (args.length > 1) {
	        month_to_add = calendar.asString(args[1], null);
		}
		int add = 0;
	    
		if (start_date != null && start_date.length() > 0) {
            DateTime dateVal;
            try {
            	dateVal = calendar.toDate(start_date, new DateTime(0L));
            }
            catch (Exception t) {
            	throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The value for start_date is not a valid date."), new Object[0]);
            }
			
			if (month_to_add != null && month_to_add.length() > 0) {
					try {
						int val = calendar.toInt(month_to_add, 0);
						add += val; 
					}
					catch (Exception t) {
			        	throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The value for month_to_add must be an integer."), new Object[0]);	            	
					}
			}
		    // add additional month to validate the number of days in the last month for the given year
		    dateVal.addMonths(add + 1);
		    // For example, a January start with month_to_add 1 moves two months to March; March 1
		    // minus one day is the last day of February, with leap years handled.
		    DateTime day = new DateTime(dateVal.getYear(), dateVal.getMonth(), 1);
		    day.addDays(-1);
				
			return day;
		}
	
    	throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The value for start_date is not a valid date."), new Object[0]);
	}
}
