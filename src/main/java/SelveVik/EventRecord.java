package SelveVik;

/**
 * An event waiting in the RequestEventQueue queue: the script to run, its input, the handler of its
 * results, the two further items runScript takes, and the resolver for the run.
 */
public class EventRecord
{
	public final String scriptName;
	public final Attribute attributes;
	public final RecordHandler sink;
	public final Attribute secondAttributes;
	public final Attribute thirdAttributes;
	public final ClassResolver2 resolver;

	public EventRecord(String scriptName, Attribute attributes, RecordHandler sink, Attribute secondAttributes,
			Attribute thirdAttributes, ClassResolver2 resolver)
	{
		this.scriptName = scriptName;
		this.attributes = attributes;
		this.sink = sink;
		this.secondAttributes = secondAttributes;
		this.thirdAttributes = thirdAttributes;
		this.resolver = resolver;
	}

	public EventRecord(String scriptName, Attribute attributes, RecordHandler sink, Attribute secondAttributes,
			Attribute thirdAttributes)
	{
		this(scriptName, attributes, sink, secondAttributes, thirdAttributes, null);
	}
}
