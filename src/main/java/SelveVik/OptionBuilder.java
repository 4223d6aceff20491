package SelveVik;

/**
 * <p>
 * {@code OptionBuilder} allows the user to create
 * {@code CliOption} instances using descriptive
 * methods.
 * </p>
 * <p>
 * The OptionBuilder methods may be chained:
 * </p>
 * <pre>
 *   CliOption property = new OptionBuilder().withArgName( &quot;property&quot; )
 *                                           .hasArg()
 *                                           .withDescription( &quot;use value for given property&quot; )
 *                                           .createOption( &quot;D&quot; );
 * </pre>
 * <p>
 * After an option is created the builder settings are reset, so the same builder
 * can be used for the next option.
 * </p>
 */
public class OptionBuilder {
    private String description;
    private String longOpt;
    private String argName;
    private boolean required;
    /**
     * -1 means no argument count has been set.
     */
    private int argCount = -1;
    private boolean optionalArg;

    public OptionBuilder() {
        super();
    }

    private void reset()
    {
        description = null;
        // Resets argName to "arg", although a fresh builder starts with null until its first
        // option is built.
        argName = "arg";
        longOpt = null;
        required = false;
        argCount = -1;
        optionalArg = false;
    }

    public OptionBuilder withLongOpt(String longOpt) {
        this.longOpt = longOpt;
        return this;
    }

    public OptionBuilder hasArg() {
        this.argCount = 1;
        return this;
    }

    public OptionBuilder withArgName(String name) {
        this.argName = name;
        return this;
    }

    public OptionBuilder hasOptionalArg()
    {
        argCount = 1;
        optionalArg = true;
        return this;
    }

    public OptionBuilder withDescription(String newDescription) {
        this.description = newDescription;
        return this;
    }

    /**
     * Needs a long name, since the option is created without a short name.
     */
    public CliOption create() throws CodedException2
    {
        if(longOpt == null)
            throw new CodedException2("OptionBuilder", OptionMessages.LONG_OPTION_MISSING);

        return createOption(null);
    }

    /**
     * Create new option either with short name or with long name. All
     * parameters must be specified before using this method.
     * @param opt short name of option
     * @return Option
     * @throws CodedException2 if neither a short name nor a long name is set
     */
    public CliOption createOption(String opt) throws CodedException2 {
        // At least one of the short and long names must be non-empty.
        if(StringUtil.isEmpty(opt) && StringUtil.isEmpty(longOpt))
            throw new CodedException2("OptionBuilder", OptionMessages.OPTION_MISSING);

        CliOption option = null;

        try
        {
            option = new CliOption(opt, description);
            option.setLongName(longOpt);
            option.setRequired(required);
            option.setOptionalArg(optionalArg);
            option.setArgCount(argCount);
            option.setArgName(argName);
        }
        finally
        {
            // Runs in finally so that even a failed build clears every setting and none carries
            // over to the next option.
            reset();
        }

        return option;
    }
}
