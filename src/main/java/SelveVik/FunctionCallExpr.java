package SelveVik;

/**
 * Represents a function call with its arguments in an expression.
 */
public class FunctionCallExpr extends NamedTypeBase implements QueryModelElement
{

    // Holds the list of arguments used by the function.
    private final CloneableList<AbstractNode> arguments;
    private final QueryParts extraOptions;

    // Functions whose constant arguments are part of the generated name.
    private static String[] specialArgNames = new String[]{
        "EXPR",
        "FORMAT"
    };

    /**
     * Initializes a new instance of the FunctionCallExpr class
     * @param name The name of the function.
     * @param arguments A collection of the arguments for the call.
     */
    public FunctionCallExpr(String name,
        CloneableList<AbstractNode> arguments)
    {
        // The physical name is built from the name and arguments, and the alias flag is false; the
        // constructors given a physical name pass true.
        this(name, 
        	buildFunctionName(name, arguments), 
        	arguments, 
            false, null);
    }

    /**
     * Initializes a new instance of the FunctionCallExpr class
     * @param name The name of the function.
     * @param arguments A collection of the arguments for the call.
     * @param extra Extra options passed with the function.
     */
    public FunctionCallExpr(String name,
        CloneableList<AbstractNode> arguments,
        QueryParts extra)
    {
        this(name, 
            buildFunctionName(name, arguments), 
            arguments, 
            false, extra);
    }

    /**
     * Initializes a new instance of the FunctionCallExpr class
     * @param name The name of the function.
     * @param physicalName The physical name of the function.
     * @param arguments A collection of the arguments for the call.
     */
    public FunctionCallExpr(String name,
        String physicalName, 
        CloneableList<AbstractNode> arguments)
    {
        this(name, physicalName, arguments, true, null);
    }

    /**
     * Initializes a new instance of the FunctionCallExpr class
     * @param name The name of the function.
     * @param physicalName The physical name of the function.
     * @param arguments A collection of the arguments for the call.
     * @param extra Extra options passed with the function.
     */
    public FunctionCallExpr(String name,
        String physicalName, 
        CloneableList<AbstractNode> arguments,
        QueryParts extra)
    {
        this(name, physicalName, arguments, true, extra);
    }

    /**
     * Initializes a new instance of the FunctionCallExpr class.
     * @param name The name of the function.
     * @param physicalName The physical name of the function.
     * @param arguments A collection of the arguments for the call.
     * @param autoAlias The alias flag passed to the base class.
     * @param extra Extra options passed with the function.
     */
    public FunctionCallExpr(String name, 
        String physicalName, 
        CloneableList<AbstractNode> arguments,
        boolean autoAlias,
        QueryParts extra)
    {
        super(name, physicalName, autoAlias);
        this.arguments = arguments;
        this.extraOptions = extra;
    }

    /**
     * Determines whether the specified name matches the one in the element.
     * @param name A case insensitive name of the function.
     * @return True if the name matches the function name.
     */
    @Override
	public boolean matches(String name)
    {
        if (!StringUtil.isNullOrEmpty(name))
        {
            // An empty or null name never matches; otherwise matching ignores case.
            return name.equalsIgnoreCase(getName());
        }
        return false;
    }

    /**
     * Returns a collection of the arguments for the function call.
     */
    public CloneableList<AbstractNode> getArguments()
    {
        return this.arguments;
    }

    /**
     * Returns the extra options passed with the function.
     */
    public QueryParts getExtraOptions()
    {
        return this.extraOptions;
    }

    /**
     * A function call is never constant.
     */
     @Override
	public boolean isConstant() 
    {
        return false;
    }

    /**
     * A function call has no constant value.
     */
     @Override
	public TypedValue getValue()
    {
        return null;
    }

    /**
     * Creates a cloned copy of this object.
     * @return The clone of this object.
     */
    @Override
	public Object clone()
    {
        // The clone shares the same argument list and options rather than copying them.
        FunctionCallExpr result = new FunctionCallExpr(this.getName(),
            this.getPhysicalName(),
        	this.getArguments(),
        	this.isAutoAlias(),
        	this.extraOptions);
        result.copyFrom(this);
        return result;
    }

    /**
     * Returns the qualifier to this function if one exists.
     */
     public String getQualifier()
     {
    	 String name = getName();
        if (!StringUtil.isNullOrEmpty(name))
        {
            // The qualifier is everything before the last dot; for "a.b.f" it is "a.b".
            int dotIndex = name.lastIndexOf(".");
            if (dotIndex > -1)
            {
                return name.substring(0, dotIndex);
            }
        }
        return null;
     }

     /**
      * Indicates whether the function name is prefixed by the string "fn ".
      * @return True if the function is prefixed.
      */
     public boolean isFnPrefixed()
     {
    	 String name2 = this.getName();
         // A null name throws here, unlike in the matching and qualifier methods.
         return name2.startsWith("fn ");
     }

     /**
      * Returns the function name of the specified name with the arguments.
      * @param functionNameToUse The name of the function.
      * @param arguments Indicates the arguments to use in this expression.
      */
     private static String buildFunctionName(String functionNameToUse,
         CloneableList<AbstractNode> arguments)
     {
         // BUILD THE FORMATTED FUNCTION NAME.
         StringBuffer formatName = new StringBuffer();
         // A null function name gives an empty string, whatever the arguments.
         if (functionNameToUse != null)
         {
             // replace any period character with an underscore
             formatName.append( StringUtil.replace(functionNameToUse, ".", "_"));

             for (AbstractNode column : arguments)
             {
            	 boolean isSpecialArg = false;

                 // CONSTANT ARGUMENTS ARE ONLY NAMED FOR THE SPECIAL FUNCTIONS.
                 if (column instanceof NamedValueRef)
                 {
                    // A constant argument adds to the name only for EXPR and FORMAT, compared
                    // ignoring case; any argument that is not a named value reference always does.
                    for (String specialArg : FunctionCallExpr.specialArgNames)
                     {
                         if (StringUtil.equalsIgnoreCase(specialArg, functionNameToUse))
                         {
                             isSpecialArg = true;
                             break;
                         }
                     }
                 }
                 else
                 {
                     isSpecialArg = true;
                 }

                 // SKIP ARGUMENTS THAT ARE NOT PART OF THE NAME.
                 if (!isSpecialArg)
                 {
                     continue;
                 }

                 // BUILD THE FORMATTED NAME OF THE COLUMN.
                 String columnName = FunctionCallExpr.describeArgument(column);
                 // Arguments that describe to an empty string add no separator.
                 if (columnName != null && columnName.length() > 0)
                 {
                     formatName.append("_").append(columnName);
                 }
             }
         }
         return formatName.toString();
     }

     /**
      * Describes the argument of the function for the call.
      * @param column The column to describe.
      * @return A simplified representation of the argument used in the
      * generated function name.
      */
     private static String describeArgument(AbstractNode column)
     {
         // CHECK THE COLUMN.
         if (column instanceof FunctionCallExpr)
         {
        	 FunctionCallExpr subFunc = 
        		 (FunctionCallExpr)column;
            // A nested call is named by its physical name, which already holds its own arguments.
            return subFunc.getPhysicalName();
         }
         else if (column instanceof NamedTypeBase)
         {
            // BUILD THE COLUMN PREFIX FROM ITS TABLE.
            String qualifier = null;
            if (((NamedTypeBase)column).getTable() != null) 
        	{
                // The table name goes through the same period-to-underscore rule with no
                // arguments.
                qualifier = FunctionCallExpr.buildFunctionName(
                    ((NamedTypeBase)column).getTable().getName(), 
                    new CloneableList<AbstractNode>());
            }
            if (qualifier != null && qualifier.length() > 0)
            {
                // return the simplified name of the column prefixed by the table name
                return qualifier + "_" + sanitizeIdentifier(((NamedTypeBase)column).getName());
            }
            return sanitizeIdentifier(((NamedTypeBase)column).getName());
         }
         else if (column instanceof ArithmeticExpr)
         {
        	 ArithmeticExpr binCol = (ArithmeticExpr)column;
            AbstractNode left = binCol.getLeft();
            AbstractNode right = binCol.getRight();
            StringBuilder formatName = new StringBuilder();
            // Both sides are described recursively, so deep expressions give long names.
            formatName.append(describeArgument(left)).append("_").
                append(describeArgument(right));
            return formatName.toString();
         }
         else if (column instanceof ComparisonCondition)
         {
        	 ComparisonCondition boolCol = 
        		 (ComparisonCondition) column;
            AbstractNode left = boolCol.getLeft();
            AbstractNode right = boolCol.getRight();
            StringBuilder formatName = new StringBuilder();
            formatName.append(describeArgument(left)).append("_").
                append(boolCol.getOperator()).append("_").
                append(describeArgument(right));
            return formatName.toString();
         }
         else if (column instanceof AndCondition)
         {
            AndCondition andCol = (AndCondition)column;
            AbstractNode left = andCol.getLeft();
            AbstractNode right = andCol.getRight();
            StringBuilder formatName = new StringBuilder();
            formatName.append(describeArgument(left)).append("_").
                append(andCol.getOperator()).append("_").
                append(describeArgument(right));
            return formatName.toString();
         }
         else if (column instanceof NamedValueRef && 
        	 column.isConstant())
         {
             NamedValueRef col = 
        		 (NamedValueRef) column;
            // Null constants are formatted with the text of the null value.
            String columnStr = col.constantValue().asString((String)TypedValue.nullValue().getValue());
            return columnStr;
         }
         // Any other kind of node adds nothing to the name.
         return "";
     }

     /**
      * Sanitizes an identifier for use in a generated name.
      * @param value The raw identifier value.
      * @return A modified identifier value.
      */
     private static String sanitizeIdentifier(String value)
     {
         String formatName = "";
         for (int i = 0; i < value.length(); i++)
         {
             // keep the character if it is valid or the formatted name holds a value
             if (StringUtil.isIdentifierChar(value.charAt(i)) || 
                 StringUtil.hasValue(formatName))
             {
            	 formatName += value.charAt(i);
             }
             // otherwise, encode the character
             else
             {
            	 formatName += StringUtil.encodeChar(
                    (int)value.charAt(i));
             }
         }
         return formatName;
     }
}
