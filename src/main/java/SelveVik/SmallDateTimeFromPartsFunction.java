package SelveVik;

public class SmallDateTimeFromPartsFunction extends SqlFunction
{

    public SmallDateTimeFromPartsFunction()
    {
        super("SMALLDATETIMEFROMPARTS", 93, 5, 5);
    }

    @Override
    public Object invoke(FunctionCallContext ctx, Object args[])
        throws Exception
    {
        checkArgCount(args);


        int year = 0;
        try
        {
            year = calendar.toInt(args[0], 0);
        } 
        catch (Exception ex)
        {
            throw SqlFunctionMessages.newException("Function",
                SqlFunctionMessages.getString("Year is not a valid value."), new Object[0]);
        }
        
        int month = 0;
        try
        {
            month = calendar.toInt(args[1], 0);
        } 
        catch (Exception ex)
        {
            throw SqlFunctionMessages.newException("Function",
                SqlFunctionMessages.getString("Month is not a valid value."), new Object[0]);
        }
        
        int day = 0;
        try
        {
            day = calendar.toInt(args[2], 0);
        } 
        catch (Exception ex)
        {
            throw SqlFunctionMessages.newException("Function",
                SqlFunctionMessages.getString("Day is not a valid value."), new Object[0]);
        }

        int hour = 0;
        try
        {
            hour = calendar.toInt(args[3], 0);
        } 
        catch (Exception ex)
        {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.getString("Hour is not a valid value."),
                new Object[0]);
        }

        int minutes = 0;
        try
        {
            minutes = calendar.toInt(args[4], 0);
        } 
        catch (Exception ex)
        {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.getString("Minutes is not a valid value."),
                new Object[0]);
        }
        

        if (year < 0)
        {
            throw SqlFunctionMessages.newException("Function",
                SqlFunctionMessages.getString("Year is not a valid value."), new Object[0]);
        } else if (month < 1 || month > 12)
        {
            throw SqlFunctionMessages.newException("Function",
                SqlFunctionMessages.getString("Month is not a valid value."), new Object[0]);
        } else if (day < 1 || day > 31)
        {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.getString("Day is not a valid value."),
                new Object[0]);
        }  else if (hour < 0 || hour > 23)
        {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.getString("Hour is not a valid value."),
                new Object[0]);

        } else if (minutes < 0 || minutes > 59)
        {
            throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.getString("Minutes is not a valid value."),
                new Object[0]);
        }
        
        return new DateTime(year, month, day, hour, minutes, 0);
    }
}
