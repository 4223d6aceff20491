/*
 * Maps log and status message templates to the text shown for them. The shared instance fills a
 * Hashtable in its constructor. resolve looks a message up only for the MessageFormatter.LOCALE
 * category, and format hands that instance and its parameters to MessageFormatter. Many entries
 * map a template to itself or only add trailing punctuation or spacing.
 */
package SelveVik;

import java.util.Hashtable;

public class MessageBundle implements PropertyResolver {

    /**
     * This single public static object is what format always passes on, so every format call uses
     * this one table.
     */
    public static MessageBundle instance = new MessageBundle();

    /**
     * Keys must equal the caller's template exactly, spacing and case included; the values are
     * what resolve returns.
     */
    private Hashtable<String, String> messages = null;


    /**
     * Being protected, it cannot be called from outside the package except by subclasses; other
     * callers use instance.
     */
    protected MessageBundle() {

        messages = new Hashtable<String, String>();

        // Example: resolve(MessageFormatter.LOCALE, "Page successful: {0} results ({1} ms)")
        // returns the same text plus a period; {0} and {1} are not filled in here.
        messages.put("Page successful: {0} results ({1} ms)", "Page successful: {0} results ({1} ms)."); //$NON-NLS-1$
        messages.put("Success: {0} results ({1} ms)", "Success: {0} results ({1} ms)."); //$NON-NLS-1$
        messages.put("Success: ({0} ms)", "Success: ({0} ms)."); //$NON-NLS-1$
        messages.put("NextPage: [{0}]", "NextPage: [{0}]. "); //$NON-NLS-1$

        messages.put("Executed query: [{0}]", "Executed query: [{0}]."); //$NON-NLS-1$
        messages.put("Executing query: [{0}]", "Executing query: [{0}]."); //$NON-NLS-1$
        messages.put("Normalized query: [{0}]", "Normalized query: [{0}]"); //$NON-NLS-1$
        messages.put("Executed batch {0} on [{1}]. Operations: {2}. Affected rows: {3}. Failures: {4}.", "Executed batch {0} on [{1}]. Operations: {2}. Affected rows: {3}. Failures: {4}."); //$NON-NLS-1$
        // Here the value gains a leading space as well as a trailing period.
        messages.put("Mode: [Schema Only]", " Mode: [Schema Only]."); //$NON-NLS-1$
        messages.put("Cache: {0} rows inserted or updated.", "Cache: {0} rows inserted or updated."); //$NON-NLS-1$ //$NON-NLS-1$
        messages.put("Opened {0} connection. Version: {1}. Git: {2}.", "Opened {0} connection. Version: {1}."); //$NON-NLS-1$
        messages.put("Edition: [{0}].", "Edition: [{0}]."); //$NON-NLS-1$
        messages.put("Connection String: {0}", "Connection String: {0}"); //$NON-NLS-1$
        // Keys such as this one have two spaces after Executed, so a caller passing a single space
        // gets no match and receives its own text back.
        messages.put("Executed  catalog query", "Executed catalog query,"); //$NON-NLS-1$
        messages.put("Executing catalog query", "Executing catalog query."); //$NON-NLS-1$
        messages.put("Executed  schema query: [{0}]", "Executed schema query: [{0}],"); //$NON-NLS-1$
        messages.put("Executing schema query: [{0}]", "Executing schema query: [{0}]."); //$NON-NLS-1$
        messages.put("Executed  table schema query: Table: [{0}]", "Executed table schema query: Table: [{0}], "); //$NON-NLS-1$
        messages.put("Executing table schema query: [{0}]", "Executing table schema query: [{0}]. "); //$NON-NLS-1$
        messages.put("Executed  view schema query: [{0}]", "Executed view schema query: [{0}],"); //$NON-NLS-1$
        messages.put("Executing view schema query: [{0}]", "Executing view schema query: [{0}]."); //$NON-NLS-1$
        messages.put("Executed  column schema query: [{0}]", "Executed column schema query: [{0}], "); //$NON-NLS-1$
        messages.put("Executing column schema query: [{0}]", "Executing column schema query: [{0}]. "); //$NON-NLS-1$
        messages.put("Executed procedure schema query: [{0}]", "Executed procedure schema query: [{0}], "); //$NON-NLS-1$
        messages.put("Executing procedure schema query: [{0}]", "Executing procedure schema query: [{0}], "); //$NON-NLS-1$
        messages.put("Executed procedure parameters schema query: [{0}]", "Executed procedure parameters schema query: [{0}]. "); //$NON-NLS-1$
        messages.put("Executing procedure parameters schema query: [{0}]", "Executing procedure parameters schema query: [{0}],"); //$NON-NLS-1$
        messages.put("Executed procedure schema query: [{0}]", "Executed function schema query: [{0}], "); //$NON-NLS-1$
        messages.put("Executing procedure schema query: [{0}]", "Executing function schema query: [{0}], "); //$NON-NLS-1$
        messages.put("Executed procedure parameters schema query: [{0}]", "Executed function parameters schema query: [{0}]. "); //$NON-NLS-1$
        messages.put("Executing procedure parameters schema query: [{0}]", "Executing function parameters schema query: [{0}],"); //$NON-NLS-1$
        messages.put("Executed  indexes schema query: [{0}]", "Executed indexes schema query: [{0}],"); //$NON-NLS-1$
        messages.put("Executing indexes schema query: [{0}]", "Executing indexes schema query: [{0}]."); //$NON-NLS-1$
        messages.put("Executing cache query: [{0}]", "Executing cache query: [{0}] "); //$NON-NLS-1$
        messages.put("Executed  cache query: [{0}]", "Executed cache query: [{0}] "); //$NON-NLS-1$
        messages.put("Executed  query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).", "Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms)."); //$NON-NLS-1$
        messages.put("Args: [{0}].", "Args: [{0}]."); //$NON-NLS-1$
        messages.put("Error: {0}", "Error: {0}"); //$NON-NLS-1$
        messages.put("Cache failed: {0}", "Cache failed: {0}"); //$NON-NLS-1$
        messages.put("Warning: {0}", "Warning: {0}"); //$NON-NLS-1$
        messages.put("Invalid object name '{0}'", "Invalid object name '{0}'."); //$NON-NLS-1$
        // Cache mismatch and warning texts map to themselves, so resolving them leaves the wording
        // unchanged.
        messages.put("Column {0} datatype '{1}' does not match the datatype found in the cache.", "Column {0} datatype '{1}' does not match the datatype found in the cache."); //$NON-NLS-1$
        messages.put("Column {0} size ({1}) does not match the column size found in the cache ({2}).", "Column {0} size ({1}) does not match the column size found in the cache ({2})."); //$NON-NLS-1$
        messages.put("Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored.", "Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored."); //$NON-NLS-1$

        // Connection and protocol tracing templates follow. They map to themselves apart from
        // small changes such as a trailing space or a lowercase word.
        messages.put("Packet parsing error", "Packet parsing error"); //$NON-NLS-1$
        messages.put("Connection: PreLogin", "Connection: PreLogin"); //$NON-NLS-1$
        messages.put("Connection: TLS Negotiation Hello", "Connection: TLS Negotiation Hello"); //$NON-NLS-1$
        messages.put("Connection: TLS Key Exchange", "Connection: TLS Key Exchange"); //$NON-NLS-1$
        messages.put("Connection: Application Data", "Connection: Application Data"); //$NON-NLS-1$
        messages.put("Connection: Login", "Connection: Login"); //$NON-NLS-1$
        messages.put("SQL Batch: {0}", "SQL Batch: {0}"); //$NON-NLS-1$
        messages.put("System Query: {0}", "System query: {0}"); //$NON-NLS-1$
        messages.put("RPCBatch: {0}", "RPCBatch: {0}"); //$NON-NLS-1$
        messages.put("Parameter: {0}", "Parameter: {0}"); //$NON-NLS-1$
        messages.put("Parameter: {0} - {1}", "Parameter: {0} - {1}"); //$NON-NLS-1$
        messages.put("SMP Request Raw: ", "SMP Request Raw: "); //$NON-NLS-1$
        messages.put("SMP Request: {0}", "SMP Request: {0}");
        messages.put("TDS Request Raw(Fragment):", "TDS Request Raw(Fragment): ");
        messages.put("TDS Request Raw:", "TDS Request Raw: ");
        messages.put("TDS Request: {0}", "TDS Request: {0} ");
        messages.put("The SYN SMP packet is missed", "The SYN SMP packet is missed ");

        // The value differs in form from the key: the column appears as Param @{0}, while {1} and
        // {2} stay in their places.
        messages.put("[Parameter Column:{0}, DataType:{1}, Value:{2}]", "Param @{0}: DataType: {1}, Value: {2}."); //$NON-NLS-1$ //$NON-NLS-2$
        messages.put("Batch Processor: Prepared Parameters: {0}.", "Batch Processor: Prepared Parameters: {0}.");
        messages.put("Batch Processor: Preparing statement: [{0}].", "Batch Processor: Preparing statement: [{0}].");
        messages.put("Get last modified datetime from '{0}' cache table.", "Get last modified datetime from '{0}' cache table.");
        messages.put("The [{0}] cache table is locked.", "The [{0}] cache table is locked.");
    }

    @Override
    public String resolve(String category, String message) {
        // A null category throws NullPointerException in the equals test below.
        String text = message;
        // Only messages in MessageFormatter.LOCALE are translated; unknown keys and other
        // categories return the message itself.
        if (category.equals(MessageFormatter.LOCALE)) {
            // Hashtable.get throws NullPointerException for a null message.
            String tm = messages.get(message);
            if (tm != null) {
                text = tm;
            }
        }
        return text;
    }

    public static String format(String message, Object... parameters) {
        // The shared instance serves as the PropertyResolver, and the parameters are passed on as
        // given.
        return MessageFormatter.format(instance, message, parameters);
    }

}
