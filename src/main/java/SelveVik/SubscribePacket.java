package SelveVik;

import java.util.Vector;

/**
 * MQTT SUBSCRIBE packet, including optional version 5 properties.
 */
public class SubscribePacket extends MqttPacket
{
	private boolean legacyVersion;
	private String qosString;
	private String topicString;

	private String topicSeparator;
	private String[] topicFilters;
	private int[] qosLevels;
	private byte[] payload;

	private boolean hasProperties;
	private int subscriptionId;
	private byte[] subscriptionOptions;

	/**
	 * Builds a SUBSCRIBE packet, or an UNSUBSCRIBE one (type 10, no QoS byte after each filter).
	 * The packet identifier is written here; toBytes adds the properties and the topic filters.
	 */
	public SubscribePacket(boolean unsubscribe, int packetId, String topicString, String topicSeparator,
			String qosString, boolean hasProperties, int subscriptionId, byte[] subscriptionOptions)
	{
		// Both packet types carry the reserved fixed-header flags 0010 (MQTT 3.1.1 3.8.1, 3.10.1).
		super(unsubscribe ? 10 : 8);
		setQos(1);
		setPacketId(packetId);
		super.writeShort(packetId);
		this.legacyVersion = unsubscribe;
		this.topicString = topicString;
		this.topicSeparator = topicSeparator;
		this.qosString = (qosString == null || qosString.length() == 0) ? "0" : qosString;
		this.hasProperties = hasProperties;
		this.subscriptionId = subscriptionId;
		this.subscriptionOptions = (subscriptionOptions == null) ? new byte[0] : subscriptionOptions;
	}


	public String getTopicString() { return topicString; }

	public String[] getTopicFilters() { return topicFilters; }
	public int[] getQosLevels() { return qosLevels; }
	public byte[] getPayload() { return payload; }

	/**
	 * Decodes the given MQTT packet body.
	 *
	 * @param packet MQTT packet
	 */
	public void decodeBody(MqttPacket packet)
	{
		// Remaining length counts the packet ID and properties, so both are subtracted before the
		// payload is read.
		int sz = packet.getRemainingLength();

		// Read packet ID.
		packet.readUnsignedShort();
		sz = sz - 2;

		if(hasProperties)
		{
			// Skip the properties and subtract their size.
			int start = packet.getBufferLength();
			int propertiesLength = packet.readRemainingLength();

			if(propertiesLength > 0)
				packet.readBytes(propertiesLength);

			// Subtracts the variable-int prefix bytes as well as the property bytes.
			sz -= packet.getBufferLength() - start;
		}

		payload = packet.readBytes(sz);
	}


	public void decode(MqttPacket packet)
	{
		this.decodeBody(packet);
	}

	private String [] parseTopicFilters(String topicsString, String topicSeparator)
	{
		if(topicsString == null || topicsString.length() == 0)
			throw new ProviderException(503, "Must supply at least one topic filter.");

		String [] topics = splitTopics(topicsString, topicSeparator);

		for(int i = 0; i < topics.length; i++)
			validateTopicFilter(topics[i]);

		return topics;
	}

	private int[] parseQosLevels(String qosString)
	{
		// QoS values are comma-separated; each must be 0, 1 or 2.
		String [] qos = StringUtil.split(qosString, ",", true, false);
		int[] qosLevel = new int[qos.length];

		for(int i = 0; i < qosLevel.length; i++)
		{
			qosLevel[i] = StringUtil.parseInt(qos[i]);

			if(qosLevel[i] > 2 || qosLevel[i] < 0)
				throw new ProviderException(505, "Invalid QoS '" + qosLevel[i] + "' in '" + qosString + "'; must be 0, 1, or 2.");
		}

		return qosLevel;
	}

	private String[] splitTopics(String topicsString, String topicSeparator)
	{
		Vector<String> results = new Vector<>();

		int index;
		// Empty segments from leading or repeated separators are skipped. For "a//b" with "/", the
		// result is ["a","b"].
		while ((index = topicsString.indexOf(topicSeparator)) >= 0)
		{
			if(index > 0) { // Ignore zero index.
				results.add(topicsString.substring(0, index));
				topicsString = topicsString.substring(index);
			}

			topicsString = topicsString.substring(topicSeparator.length());
		}

		if(topicsString.length() > 0) // Add whatever is left.
			results.add(topicsString);

		String[] array = results.toArray(new String[]{});

		return array;
	}

	/* The maximum length of a topic filter is 65535 bytes.
	 */
	private void validateTopicFilter(String topicFilter)
	{
		// The limit is on the encoded byte length, not the character count.
		int topicLen = StringUtil.toBytes(topicFilter).length;

		if(topicLen < 1 || topicLen > 65535)
			throw new ProviderException(503, "Topic filter must be between '1' and '65535' characters long.");

		if(topicFilter.contains("#"))
		{
			// The multi-level wildcard character must stand on its own or be the last
			// character, right after the topic level separator. Allowed: "#", "sport/#"
			// Not allowed: "sport#", "sport/#/player"
			if(topicFilter.length() == 1)
				return;

			int index = topicFilter.indexOf("#");

			// Because of the length-1 check, index is at least 1 here, so charAt(index-1) is in
			// range.
			if(topicFilter.length()-1 != index || topicFilter.charAt(index-1) != '/')
				throw new ProviderException(503, "Invalid usage of '#' wildcard in topic filter.");
		}

		char[] seq = topicFilter.toCharArray();
		int sz = seq.length;

		for(int i = 0; i < sz; i++)
		{
			// 0 marks the string boundary, so a '+' at either end counts as a whole level.
			char prev = (i-1) >= 0 ? seq[i-1] : 0;
			char next = (i+1) < sz ? seq[i+1] : 0;

			// The single-level wildcard can be used at any level in the topic filter, including
			// first and last levels. Where it is used, it must occupy an entire level of the
			// filter.
			// Correct: "+", "+/tennis/#", "sport/+/player"
			// Incorrect: "sport+"
			if(seq[i] == '+' &&
			   ((prev != '/' && prev != 0) || (next != '/' && next != 0)))
				throw new ProviderException(503, "Invalid usage of '+' wildcard in topic filter.");
		}
	}

	/**
	 * Retrieves the byte content of this packet.
	 *
	 * @return the byte content of this packet
	 */
	@Override
	public byte[] toBytes()
	{
		// The body is built only once; a non-negative remaining length means it has already been
		// encoded.
		if(super.getRemainingLength() < 0)
		{
			// Legacy packets write no QoS bytes after each filter.
			boolean requireQos = !legacyVersion;

			if(hasProperties)
			{
				BinaryPacketBuffer buffer = new BinaryPacketBuffer();
				StringList ids = new StringList();
				StringList vals = new StringList();

				if(subscriptionId > 0)
				{
					ids.add("SubscriptionIdentifier");
					vals.addInt(subscriptionId);
				}

				// Properties are written before the topic filters, as the packet layout requires.
				Mqtt5Client.writeProperties(buffer, ids, vals);
				super.writePayload(buffer.toByteArray());
			}

			this.topicFilters = parseTopicFilters(this.topicString, this.topicSeparator);
			this.qosLevels = parseQosLevels(this.qosString);

			if(requireQos && topicFilters.length != qosLevels.length)
			{
				// A single QoS value is repeated for every filter; any other count mismatch
				// throws.
				if(qosLevels.length != 1) // If all the same qos just set it with that value.
					throw new ProviderException(202, "Topic filter count must match requested topic QoS value count.");

				int singleLevel = qosLevels[0];
				qosLevels = new int[topicFilters.length];

				for(int i = 0; i < topicFilters.length; i++)
					this.qosLevels[i] = singleLevel;
			}

			if(hasProperties && requireQos && subscriptionOptions.length > 0 && subscriptionOptions.length != topicFilters.length)
				throw new ProviderException(202, "Subscription options count must match topic filters count.");

			for(int i = 0; i < topicFilters.length; i++)
			{
				super.writeString(topicFilters[i]);

				if(requireQos)
				{
					// The option bits are ORed over the two low QoS bits; filters beyond the
					// options array get QoS alone.
					if(subscriptionOptions.length > i)
						super.writeByte((qosLevels[i] & 3) | subscriptionOptions[i]);
					else
						super.writeByte(qosLevels[i] & 3);
				}
			}
		}

		return super.toBytes();
	}
}
