/*
 * Applies a named or default formatter to one row attribute, to a whole row, or to feed items
 * stored in the context. Each evaluate method first evaluates the FormatParser parameters into the
 * values array. It then resolves the formatter from the Context by name and passes the row data
 * plus those values to it. Failures are rethrown as ContextualException carrying a rebuilt call
 * description, the owner element and the original message. To build that description, each
 * parameter is evaluated again to show its value or mark it as failed.
 */
package SelveVik;

import java.util.Vector;

class FormatterCall
{   
    /**
     * These are used whenever formatName is null, with one default for each kind of formatter the
     * modes need.
     */
    private static StringArrayFunction defaultStringFormatter = new DefaultStringArrayFunction();
    private static ResultFormatter defaultFeedFormatter = new HtmlFormatter();
    private static ValueEvaluator defaultValueFormatter = new HtmlTableRenderer();

    private String formatName;
    private Vector parameters;
    private String description = "";

    /**
     * Parameter results from the latest evaluateParameters call, passed to every formatter as
     * extra arguments; this stays null when there are no parameters.
     */
    private String[] values;

    // The owner element
    private XmlElement element;

    public FormatterCall(String formatName, Vector parameters, String description, XmlElement element)
        throws ContextualException
    {
        // A named call must have a non-empty name.
        if (formatName == null || formatName.length() <= 0) {
            throw new ContextualException(
                "rsb:format", "Malformed formatter, null formatter.", element);
        }

        this.element = element;

        this.formatName = formatName;
        this.parameters = parameters;
        this.description = description;
    }

    /**
     * No name and no parameters, so evaluate falls back to the default formatters and passes a
     * null values array.
     */
    public FormatterCall(XmlElement element, String description) throws ContextualException
    {
        this.element = element;
        this.description = description;
    }

    private void evaluateParameters(Context ctx) throws CodedException2
    {
        if (this.parameters == null) return;

        // The array is rebuilt on every call so the values reflect the current context.
        this.values = new String[this.parameters.size()];

        for (int i = 0; i < this.parameters.size(); i++) {
            this.values[i] = ((FormatParser) this.parameters.elementAt(i)).evaluate(ctx);
        }
    }

    /**
     * Mode 2 formats one referenced attribute, 3 the whole row, and 4 the feed items stored under
     * itemRef; any other mode returns an empty string.
     */
    public String evaluate(Context ctx, Attribute row, boolean hide, String itemRef, int mode)
        throws CodedException2
    {
        try
        {
            String result = "";

            evaluateParameters(ctx);

            // reference to an attribute of the row
            if (mode == 2) {
                ParamMapping parsedRef = NameUtil.parseItemRef(itemRef);

                if (parsedRef == null) {
                    throw new ContextualException("rsb:format", "Attempt to reference the value of an attribute using an invalid name " + itemRef, element);
                }

                if (parsedRef.atPrefixed) {
                    ValueEvaluator formatter = this.formatName == null? FormatterCall.defaultValueFormatter : ctx.resolveSource(this.formatName);
                    Attribute item = null;

                    // With hide on, a bare wildcard reference such as * or *:* passes the row
                    // itself instead of a child.
                    if (hide && (parsedRef.prefix == null || parsedRef.prefix.equals("*")) && parsedRef.name.equals("*"))
                        item = row;
                    else
                        item = row.getChild(itemRef, hide);

                    result = formatter.evaluate(new RssItemWrapper(item), this.values);
                } else {
                    StringArrayFunction formatter = this.formatName == null? FormatterCall.defaultStringFormatter : ctx.resolveScript(this.formatName);

                    // Values are looked up by name, or by prefix:name when a prefix is given.
                    Vector vector = row.getValues(parsedRef.prefix == null ? parsedRef.name : parsedRef.prefix + ":" + parsedRef.name, hide);

                    String[] values = null;

                    if (parsedRef.hasIndex == false) {
                        // A missing attribute becomes a single null value instead of an empty
                        // array.
                        if (vector == null) {
                            values = new String[] {
                                            null
                                        };
                        }

                        else {
                            values = new String[vector.size()];

                            for (int i = 0; i < vector.size(); i++) {
                                values[i] = (String) vector.elementAt(i);
                            }
                        }
                    }

                    else {
                        // Indexes are 1-based, and a list shorter than the index yields a single
                        // null. For values [a, b, c], index 2 gives b and index 5 gives null.
                        if (vector == null || vector.size() < parsedRef.index) {
                            values = new String[] {null};
                        }

                        else {
                            values = new String[1];

                            // an index of -1 asks for the number of values
                            if (parsedRef.index == -1) {
                                // The count marker may not carry index text of its own; with [a,
                                // b, c] it yields "3".
                                if (parsedRef.indexText != null) {
                                    throw new ContextualException("rsb:format", "Invalid array suffix " + parsedRef.indexText, element);
                                }

                                values[0] = vector.size() + "";
                            }

                            else {
                                values[0] = (String) vector.elementAt(parsedRef.index - 1);
                            }
                        }
                    }

                    result = formatter.invokeMerged(values, this.values);
                }
            } else if (mode == 3) {
                // the whole row
                result = (this.formatName == null? FormatterCall.defaultValueFormatter : ctx.resolveSource(this.formatName)).evaluate(new RssItemWrapper(row), this.values);
            } else if (mode == 4) {
                // the feed items stored under the referenced name
                ResultFormatter formatter = this.formatName == null? FormatterCall.defaultFeedFormatter : ctx.resolveTemplate(this.formatName);
                // The context attribute keyed by the row's key for itemRef must hold a non-empty
                // vector of Attribute items.
                Vector enclosure = (Vector) ctx.attributes.get(row.getKey(itemRef));

                if (enclosure == null || enclosure.size() == 0) {
                    throw new ContextualException("rsb:format", "No feed url found in :" + itemRef, element);
                }

                // Only the first item receives the parameter values; formatNext handles the rest
                // and formatEnd closes the output.
                result = formatter.formatFirst(new RssItemWrapper((Attribute) enclosure.elementAt(0)), this.values);

                for (int i = 1; i < enclosure.size(); i++) {
                    result += formatter.formatNext(new RssItemWrapper((Attribute) enclosure.elementAt(i)));
                }

                result += formatter.formatEnd();
            }

            return result;
        }

        catch (Exception e)
        {
            // The description mimics the call syntax: a default formatter gives [ item ]("x"), and
            // a named one gives [ item | fmt("x") ].
            boolean builtinFormatter = false;
            String formatterDescription = "[ " + itemRef;

            if (this.formatName == null) {
                formatterDescription += " ]";
                builtinFormatter = true;
            }

            else {
                formatterDescription += " | " + this.formatName;
            }

            String paramString = "";

            if (this.parameters != null) {
                paramString += "(";

                for (int i = 0; i < this.parameters.size(); i++) {
                    if (i == 0) {
                        paramString += "\"";
                    } else {
                        paramString += ", \"";
                    }

                    try {
                        // Parameters are evaluated again here, and one that fails is shown between
                        // FAILED markers so the original error is still reported.
                        paramString += ((FormatParser) this.parameters.elementAt(i)).evaluate(ctx);
                    }

                    catch (Exception e2) {
                        paramString += " FAILED -> " + ((FormatParser) this.parameters.elementAt(i)).toString() + " <- FAILED ";
                    }

                    paramString += "\"";
                }

                paramString += ")";
            }

            formatterDescription += paramString;

            if (builtinFormatter == false) {
                formatterDescription += " ]";
            }

            throw new ContextualException(
                "rsb:format", "Formatter " + formatterDescription + " failed in the evaluation of " + this.description.trim() + ". The error was:\n" + CryptoException.messageOf(e),
                element);
        }
    }

    /**
     * Applies the script formatter resolved from formatName to one given value, plus the parameter
     * values.
     */
    public String evaluateValue(Context ctx, String value)
            throws CodedException2 {
        try {
            evaluateParameters(ctx);
            StringArrayFunction formatter = ctx.resolveScript(this.formatName);

            String values[] = new String[] {
                                  value
                              };
            String result = formatter.invokeMerged(values, this.values);
            return result;
        }

        catch (Exception e) {
            throw buildValueError(ctx, value, e);
        }
    }

    private ContextualException buildValueError(Context ctx, String value, Exception e) {
        if (this.formatName == null) {
            // The placeholder is written to the field itself, so it stays in place for later calls
            // on this object.
            this.formatName = "[] - ValueOf";
        }

        String parameterStr = "";

        if (this.parameters != null) {
            // Each parameter value, or its failure note, goes on its own line.
            for (int i = 0; i < parameters.size(); i++) {
                try {
                    parameterStr += "\n";
                    parameterStr += ((FormatParser) this.parameters.elementAt(i)).evaluate(ctx);
                }

                catch (Exception e3) {
                    parameterStr += "Unable to evaluate: " + ((FormatParser) this.parameters.elementAt(i)).toString();
                }
            }
        }

        return new ContextualException("rsb:format",
                                       "Formatter " + this.formatName + " failed in the evaluation of " + this.description.trim() + ". The error was:\n" + CryptoException.messageOf(e) + '\n' + "Value: " + value + '\n' + "Parameters: " + parameterStr, element);
    }

    public String evaluateStaticFunction(Context context, String namespace, String functionName)
            throws CodedException2 {
        try {
            evaluateParameters(context);

            // The fixed prefix is lowercased before the namespace is appended, for example prefix
            // plus ".Text". Without a namespace, RSBFunctions is used.
            if (namespace != null) {
                namespace = "RSSBus.RsbOps".toLowerCase() + "." + namespace;
            } else {
                namespace = "RSSBus.RsbOps".toLowerCase() + ".RSBFunctions";
            }

            Object result = context.invokeFunction(namespace, functionName, this.values);

            String stringResult = null;

            // A null result is passed back as null rather than as the text "null".
            if (result == null) {
                stringResult = null;
            } else {
                stringResult = result.toString();
            }

            return stringResult;
        }

        catch (Exception e) {
            // If the failure came after the prefix was added, namespace already holds the prefixed
            // name, so the message shows the full path.
            throw buildStaticFunctionError(context, namespace, functionName, e);
        }
    }

    private ContextualException buildStaticFunctionError(Context ctx, String namespace,
                                                         String functionName, Exception e) {
        // Uses the same syntax as the evaluate error, for example [ ns.fn("a", "b") ].
        String formatterDescription = "[ " + namespace + "." + functionName;
        String paramString = "";

        if (this.parameters != null) {
            paramString += "(";

            for (int i = 0; i < this.parameters.size(); i++) {
                if (i == 0) {
                    paramString += "\"";
                } else {
                    paramString += ", \"";
                }

                try {
                    paramString += ((FormatParser) this.parameters.elementAt(i)).evaluate(ctx);
                }

                catch (Exception e2) {
                    paramString += " FAILED -> " + ((FormatParser) this.parameters.elementAt(i)).toString() + " <- FAILED ";
                }

                paramString += "\"";
            }

            paramString += ")";
        }

        formatterDescription += paramString;
        formatterDescription += " ]";

        return new ContextualException("rsb:format", "Static function " + formatterDescription + " failed in the evaluation of " + this.description.trim() + ". The error was:\n" +
                                       CryptoException.messageOf(e), element);
    }
}
