/*
 * Turns an HTTP error response body into a readable message and, when one applies, the first
 * configured rule it matches. The constructor takes the charset from the Content-Type header,
 * picks a JSON or XML parser by content type, and loads the primary keys, secondary keys and rules
 * from the config. parseBody decodes and parses the body, checks the rules, and gathers primary
 * values as bracketed prefixes and secondary values as sentences; buildError wraps that message
 * into an exception. messageBuilder, seenMessages and lastStatus are never reset, so a parser used
 * for several bodies keeps adding to one message.
 */
package SelveVik;

import java.util.Vector;

public class ResponseParser
{
    private String charset = "utf-8";

    protected Vector<String> primaryKeys;
    protected Vector<String> secondaryKeys;
    protected Vector<StringMatchFilter> rules;

    private ListenerDelegate xmlParser = null;
    private JsonParser jsonParser = null;

    private String lastStatus = null;
    private StringBuilder messageBuilder = new StringBuilder();
    /**
     * Single-use: takeRequestBuilder hands it out once and clears it, so a second error gets a
     * fresh builder that has only the HTTP category.
     */
    private ErrorDetails.Builder requestBuilder = null;

    /**
     * Holds the secondary messages already appended, so a repeat of the same text is skipped.
     */
    Vector<String> seenMessages = new Vector<String>();

    /**
     * When true, an empty secondary value is replaced by all descendant values joined by spaces,
     * instead of by the first non-empty one.
     */
    private boolean deepSearch = false;

    public ResponseParser(String contentTypeHeader, HttpRequestConfig config) throws CodedException2
    {
        if (!StringUtil.isEmpty(contentTypeHeader))
        {
            // Only a segment starting with "charset" that splits into exactly two parts on "="
            // sets the charset. For example, "charset=iso-8859-1" gives iso-8859-1, while a bare
            // "charset" keeps utf-8. A later matching segment overrides an earlier one.
            String[] segments = StringUtil.split(contentTypeHeader, true, ";");

            String userCharset = null;
            for (int i = 0; i < segments.length; i++)
            {
                if (segments[i].startsWith("charset"))
                {
                    String[] variables = StringUtil.split(segments[i], true, "=");
                    if (variables.length == 2)
                        userCharset = variables[1];
                }
            }

            if (!StringUtil.isEmpty(userCharset))
                this.charset = userCharset;

            // Lowercasing comes after the charset is read, so the charset keeps its case while the
            // json and xml tests ignore case. json is tested first, so a type containing both
            // words gets the JSON parser.
            contentTypeHeader = StringUtil.toLowerCaseInvariant(contentTypeHeader);
            if (contentTypeHeader.indexOf("json") > -1)
            {
                this.jsonParser = new JsonParser();
                this.jsonParser.setBuildDom(true);
                this.jsonParser.setConfig("CacheContent=False");
                this.jsonParser.setConfig("Charset=" + this.charset);
            }
            else if (contentTypeHeader.indexOf("xml") > -1)
            {
                this.xmlParser = new ListenerDelegate();
                this.xmlParser.setEnabled(true);
                this.xmlParser.expand("CacheContent=False");
                this.xmlParser.expand("Charset=" + this.charset);
            }
        }
        // Runs even when there is no header. With neither parser chosen, parseBody always returns
        // null.
        loadConfig(config);
    }

    public void setRequestBuilder(ErrorDetails.Builder builder)
    {
        this.requestBuilder = builder;
    }

    public String getMessage()
    {
        return messageBuilder.toString();
    }

    private ErrorDetails.Builder takeRequestBuilder()
    {
        if (this.requestBuilder != null)
        {
            ErrorDetails.Builder builder = this.requestBuilder;
            this.requestBuilder = null;
            return builder;
        }

        return new ErrorDetails.Builder().setCategory(ErrorCategory.HTTP);
    }

    /**
     * Returns null when parsing fails or no rule matches, even if messages were gathered. The
     * exception.code property holds the last primary value, or is empty when none was found.
     */
    public FunctionException buildError(byte[] body, int start, int count)
    {
        StringMatchFilter rule = parseBody(body, start, count);
        if (rule == null)
            return null;

        String statusCode = StringUtil.orDefault(lastStatus, "");
        ErrorChainException exception = SqlExceptions.wrapDetailsOnly(takeRequestBuilder()
            .setMessage(messageBuilder.toString())
            .putProperty("exception.code", statusCode)
            .build());

        SqlExceptions.applyFilter(exception, rule);
        return exception;
    }

    /**
     * Any exception during decoding or parsing is swallowed and gives null; messages appended
     * before the failure stay in messageBuilder.
     */
    public StringMatchFilter parseBody(byte[] body, int start, int count)
    {
        try
        {
            String message = StringUtil.decode(body, start, count, charset);
            if (this.jsonParser != null)
            {
                this.jsonParser.parse(message);
            }
            else if (this.xmlParser != null)
            {
                this.xmlParser.load(message);
            }
            else
            {
                return null;
            }
            return parseResponse();
        }
        catch (Exception xe)
        {
            return null;
        }
    }

    /**
     * The HTTP status is mapped to an error code and also stored as text under both property
     * names, and xe is passed along with the details.
     */
    private FunctionException createHttpError(int statusCode, String message, Exception xe)
    {
        return SqlExceptions.wrapException(takeRequestBuilder()
            .setCode(ErrorMapper.mapStatusCode(statusCode, 0))
            .putProperty("http.status_code", "" + statusCode)
            .putProperty("exception.code", "" + statusCode)
            .setMessage(message)
            .build(),
            xe);
    }

    /**
     * Only 429, 502, 503, 504 and 524 produce an exception; any other status, such as 500, returns
     * null.
     */
    public FunctionException httpStatusError(int statusCode, Exception xe)
    {
        FunctionException exception = null;

        if (statusCode == 429)
            exception = createHttpError(statusCode, "HTTP 429: Too many requests", xe);
        else if (statusCode == 502)
            exception = createHttpError(statusCode, "HTTP 502: Bad Gateway", xe);
        else if (statusCode == 503)
            exception = createHttpError(statusCode, "HTTP 503: Service Unavailable", xe);
        else if (statusCode == 504)
            exception = createHttpError(statusCode, "HTTP 504: Gateway Timeout", xe);
        else if (statusCode == 524)
            exception = createHttpError(statusCode, "HTTP 524: A Timeout Occurred", xe);

        return exception;
    }

    private StringMatchFilter parseResponse()
    {
        if (this.jsonParser != null)
        {
            return parseJsonMessages();
        }
        else if (this.xmlParser != null)
        {
            return parseXmlMessages();
        }
        return null;
    }

    private StringMatchFilter parseJsonMessages()
    {
        // Rules are tried in order, and the first one whose path exists and whose value matches
        // wins.
        StringMatchFilter rule = null;
        for (int i = 0; i < rules.size(); i++)
        {
            StringMatchFilter tempRule = rules.get(i);
            if (this.jsonParser.hasPath(tempRule.getText()))
            {
                this.jsonParser.setPath(tempRule.getText());
                if (tempRule.matches(StringUtil.fromJsonString(this.jsonParser.getValue(), true)))
                {
                    rule = tempRule;
                    break;
                }
            }
        }

        // Each non-empty primary value is put at the front, so later keys end up first: keys k1
        // then k2 with values E1 and E2 give "[E2] [E1] ". lastStatus keeps the last value found.
        for (int i = 0; i < primaryKeys.size(); i++)
        {
            String key = primaryKeys.get(i);
            if (jsonParser.hasPath(key))
            {
                jsonParser.setPath(key);
                // value type 5 gives no text
                String message = jsonParser.getValueType() == 5 ? null : StringUtil.fromJsonString(this.jsonParser.getValue(), true);
                if (!StringUtil.isEmpty(message))
                {
                    if (messageBuilder.length() > 0)
                    {
                        messageBuilder.insert(0, "[" + message + "] ");
                    }
                    else
                    {
                        messageBuilder.append("[" + message + "] ");
                    }
                    this.lastStatus = message;
                }
            }
        }

        for (int i = 0; i < this.secondaryKeys.size(); i++)
        {
            String key = this.secondaryKeys.get(i);
            if (this.jsonParser.hasPath(key))
            {
                this.jsonParser.setPath(key);
                String message = StringUtil.fromJsonString(this.jsonParser.getValue(), true);
                // When the node's own value is empty, its children are searched instead.
                if (StringUtil.isEmpty(message))
                {
                    if (deepSearch)
                        message = collectJsonValues(this.jsonParser);
                    else
                        message = findJsonValue(this.jsonParser);
                }

                if (!StringUtil.isEmpty(message))
                {
                    if (!seenMessages.contains(message))
                    {
                        // A period is added unless the text already ends with one: "Invalid token"
                        // becomes "Invalid token. ", and "Bad input." becomes "Bad input. ".
                        messageBuilder.append(message + (message.endsWith(".") ? " " : ". "));
                        seenMessages.add(message);
                    }
                }
            }
        }

        return rule;
    }

    /**
     * Searches depth-first over children addressed as "/[n]", counting from 1. Returns the first
     * non-empty value, or null when there is none, and restores the starting path so the caller's
     * position is unchanged.
     */
    private static String findJsonValue(JsonParser value)
    {
        String json = null;
        String rPath = value.getPath();
        for (int i = 0; i < value.getChildCount(); i++)
        {
            value.setPath(rPath + "/[" + (i + 1) + "]");
            if (!StringUtil.isEmpty(value.getValue()))
            {
                json = value.getValue();
            }
            else
            {
                json = findJsonValue(value);
            }

            if (!StringUtil.isEmpty(json))
                break;
        }

        value.setPath(rPath);
        return json;
    }

    /**
     * Searches depth-first like findJsonValue but gathers every non-empty value, each followed by
     * a space, and also restores the starting path.
     */
    private static String collectJsonValues(JsonParser value)
    {
        StringBuilder json = new StringBuilder();
        String rPath = value.getPath();
        int iCount = value.getChildCount();
        for (int i = 0; i < iCount; i++)
        {
            value.setPath(rPath + "/[" + (i + 1) + "]");
            if (!StringUtil.isEmpty(value.getValue()))
            {
                json.append(value.getValue()).append(" ");
            }
            else
            {
                json.append(collectJsonValues(value));
            }
        }

        value.setPath(rPath);
        return json.toString();
    }

    private StringMatchFilter parseXmlMessages()
    {
        StringMatchFilter rule = null;
        for (int i = 0; i < rules.size(); i++)
        {
            StringMatchFilter tempRule = rules.get(i);
            if (xmlParser.isValid(tempRule.getText()))
            {
                xmlParser.setTitle(tempRule.getText());
                if (tempRule.matches(StringUtil.fromJsonString(this.xmlParser.getLocale(), true)))
                {
                    rule = tempRule;
                    break;
                }
            }
        }

        for (int i = 0; i < primaryKeys.size(); i++)
        {
            String key = primaryKeys.get(i);
            String xPath = key;
            String attr = null;
            // A key such as "error/detail@code" reads the attribute code of error/detail. The
            // split is at the first "@", and an "@" at the very end is left in the path.
            if (key.indexOf('@') > -1 && key.indexOf('@') < key.length() - 1)
            {
                xPath = key.substring(0, key.indexOf('@'));
                attr = key.substring(key.indexOf('@') + 1);
            }

            if (xmlParser.isValid(xPath))
            {
                xmlParser.setTitle(xPath);
                String message = "";
                if (attr != null)
                {
                    message = StringUtil.unescapeXml(xmlParser.resolve(attr));
                }
                else
                {
                    message = StringUtil.unescapeXml(xmlParser.getLocale());
                }

                if (!StringUtil.isEmpty(message))
                {
                    if (messageBuilder.length() > 0)
                    {
                        messageBuilder.insert(0, "[" + message + "] ");
                    }
                    else
                    {
                        messageBuilder.append("[" + message + "] ");
                    }
                    this.lastStatus = message;
                }
            }
        }

        for (int i = 0; i < secondaryKeys.size(); i++)
        {
            String key = secondaryKeys.get(i);
            // Secondary keys are tested with the whole key, attribute suffix included, before
            // being split the same way as primary keys.
            if (xmlParser.isValid(key))
            {
                String xPath = key;
                String attr = null;
                if (key.indexOf('@') > -1 && key.indexOf('@') < key.length() - 1)
                {
                    xPath = key.substring(0, key.indexOf('@'));
                    attr = key.substring(key.indexOf('@') + 1);
                }

                if (xmlParser.isValid(xPath))
                {
                    xmlParser.setTitle(xPath);
                    String message = "";
                    if (attr != null)
                    {
                        message = StringUtil.unescapeXml(xmlParser.resolve(attr));
                    }
                    else
                    {
                        message = StringUtil.unescapeXml(xmlParser.getLocale());
                    }

                    if (!StringUtil.isEmpty(message))
                    {
                        if (!seenMessages.contains(message))
                        {
                            messageBuilder.append(message + (message.endsWith(".") ? " " : ". "));
                            seenMessages.add(message);
                        }
                    }
                }
            }
        }

        return rule;
    }

    /**
     * The three lists come straight from config and are read on every parse.
     */
    private void loadConfig(HttpRequestConfig config) throws CodedException2
    {
        this.primaryKeys = config.getPrimaryKeys();
        this.secondaryKeys = config.getSecondaryKeys();
        this.rules = config.getRules();
    }
}
