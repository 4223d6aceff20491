package SelveVik;

import java.sql.SQLException;

/**
 * SQLException carrying a chain of error records with lookup by category, code and property.
 */
public abstract class DbErrorException extends SQLException
{

    // Private member variables

    private final ErrorChainException errorRecords;


    // Constructors

    protected DbErrorException(ErrorChainException errorRecords)
    {
        // Call the base constructor.
        super(errorRecords.toString());
        // Store a reference to the error records.
        this.errorRecords = errorRecords;
    }


    // Private methods

    private ErrorCategory parseSource(String errorSource)
    {
        // The text must exactly match an ErrorCategory constant name, or valueOf throws
        // IllegalArgumentException.
        return Enum.valueOf(ErrorCategory.class, errorSource);
    }


    // Methods

    public ErrorChainException unwrap()
    {
        // Return the error records.
        return errorRecords;
    }

    public boolean containsErrorSource(String errorSource)
    {
        // Parse the error source enum from the string.
        ErrorCategory category = parseSource(errorSource);
        // Locate the record in the error records.
        for (ErrorDetails record: errorRecords.getEntries())
        {
            // Check if this is our target category.
            if (record.getCategory() == category)
                // Return true.
                return true;
        }
        // Return false.
        return false;
    }

    /**
     * Returns the first matching record's code, or -1 if none matches.
     */
    public int getErrorCodeFromSource(String errorSource)
    {
        // Parse the error source enum from the string.
        ErrorCategory category = parseSource(errorSource);
        // Locate the record in the error records.
        for (ErrorDetails record: errorRecords.getEntries())
        {
            // Check if this is our target category.
            if (record.getCategory() == category)
                // Return the error code.
                return record.getCode();
        }
        // Return -1.
        return -1;
    }

    public boolean containsErrorCode(int errorCode)
    {
        // Locate a record with the specified error code.
        for (ErrorDetails record: errorRecords.getEntries())
        {
            // Check if this is our target code.
            if (record.getCode() == errorCode)
                // Return true.
                return true;
        }
        // Return false.
        return false;
    }

    public String findErrorProperty(String propertyId)
    {
        // Call the error records lookup.
        return errorRecords.lookupValue(propertyId);
    }

    public String formatErrorRecords()
    {
        // Call the error records format.
        return errorRecords.format(false);
    }

    /**
     * Walks the error records with a parser visitor over the given stream.
     */
    public void visit(Object visitStream) throws Exception
    {
        // Create a new parser visitor.
        ParserVisitor visitor = new ParserVisitor(visitStream);
        // Call the chain visitor.
        errorRecords.writeTo(visitor);
    }

}
