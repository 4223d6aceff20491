package SelveVik;

import java.util.ArrayList;
import java.sql.Types;

class DateLiteralRegistry
{

    // <summary>
    // Lock guarding the lazy registration.
    // </summary>
    private static Object lock = new Object();

    // <summary>
    // The collection of registered literal functions.
    // </summary>
    protected static volatile ArrayList<AbstractRowSource> functions;

    // <summary>
    // Registers all date literal functions in one place. Registration only
    // happens when the AllowDateLiterals driver property is "All".
    // </summary>
    protected static void registerFunctions(LiteralContext provider) {
        // Fast path without the lock. This class only assigns the list while it is null, so after
        // registration later calls skip the property lookup.
        if (functions != null) return;

        // Check driver property to see if date literals are permitted.
        String allowLiterals = QueryCapabilities.PROPERTIES.getStringOrDefault(DriverProperty.AllowDateLiterals, "All");
        // An empty property value disables every literal. The list stays null, so the property is
        // read again on each later call.
        if (StringUtil.isEmpty(allowLiterals))
            return;

        // Register the literals under the lock.
        synchronized (lock) {
            // Check again under the lock, because another thread may have finished registration
            // between the first check and taking the lock.
            if (functions != null)
                return;
            else if (StringUtil.equalsIgnoreCase("All", allowLiterals)) {
                // Any value other than "All" (case-insensitive) registers nothing and leaves the
                // list null, so every "L_" name then finds no function.
                ArrayList<AbstractRowSource> functions = new ArrayList<AbstractRowSource>();
                // The entries are shared process-wide and keep the provider passed by the first
                // caller that registered them. findFunction returns the first entry whose name
                // matches, so order decides ties.
                functions.add(new YesterdayRange(provider));
                functions.add(new TodayFunction(provider));
                functions.add(new TomorrowRange(provider));
                functions.add(new LastWeekRange(provider));
                functions.add(new ThisWeekRange(provider));
                functions.add(new NextWeekRange(provider));
                functions.add(new LastMonthRange(provider));
                functions.add(new ThisMonthRange(provider));
                functions.add(new NextMonthInterval(provider));
                functions.add(new QuarterDateRange(provider));
                functions.add(new ThisQuarterRange(provider));
                functions.add(new NextQuarterFunction(provider));
                functions.add(new LastYearRange(provider));
                functions.add(new ThisYearRange(provider));
                functions.add(new NextYearFunction(provider));
                functions.add(new LastNinetyDaysRange(provider));
                functions.add(new Next90DaysDateRange(provider));
                functions.add(new LastNDaysRange(provider));
                functions.add(new NextNDaysFunction(provider));
                functions.add(new LastNWeeksRange(provider));
                functions.add(new NextNWeeks(provider));
                functions.add(new LastNMonthsRange(provider));
                functions.add(new NextMonthsRange(provider));
                functions.add(new LastNQuartersRange(provider));
                functions.add(new NextQuartersFunction(provider));
                functions.add(new LastNYearsRange(provider));
                functions.add(new NextNYearsRange(provider));
                DateLiteralRegistry.functions = functions;
            }
        }
    }

    // <summary>
    // Attempt to find a special LITERAL function according to the function call.
    // 
    // Returns null when no literal matches; throws when a matching literal
    // gets an invalid parameter.
    // </summary>
    protected static AbstractRowSource findFunction(FunctionCallExpr func, LiteralContext provider)
            throws Exception {
        // Sanity check
        if (func == null || func.getFunctionName() == null)
            return null;

        // Only functions whose names start with "L_" are literals.
        String schemaName = func.getFunctionName();
        if (!StringUtil.startsWithIgnoreCase(schemaName, "L_"))
            return null;

        // Drops the two-character prefix; for example "l_Name" becomes "Name", which is then
        // compared against getName() ignoring case.
        String remainder = schemaName.substring(2, schemaName.length());

        // Register the shared functions if they do not exist.
        registerFunctions(provider);

        // Null here means literals are disabled by the driver property.
        if (functions != null)
            for (int i = 0; i < functions.size(); i++) {
                AbstractRowSource func2 = functions.get(i);

                if (StringUtil.equalsIgnoreCase(remainder, func2.getName())) {
                    CloneableList args = func.getArguments();
                    // With no arguments the shared instance is returned as is, keeping whatever
                    // position an earlier call set.
                    if (args.size() > 0) {
                        TypedValue arg0 = ((AbstractNode)args.get(0)).getValue();

                        // A literal accepts only a single positive integer parameter.
                        if ((args.size() != 1) ||
                                (arg0.getSqlType() != Types.INTEGER) ||
                                (arg0.asInt(0) <= 0))
                            throw ErrorChainFactory.create("Invalid parameter in literal '{0}'");

                        func2.setPosition(arg0.asInt(1));
                    }

                    // This is the registered shared instance, so setPosition above is seen by
                    // every later caller.
                    return func2;
                }
            }

        // No registered literal has this name.
        return null;
    }
}
