/*
 * Script session that writes selected events to a log file, forwards callbacks to an optional
 * client object and holds PGP and option settings. When the first constructor argument implements
 * StreamCallback or EventListener3, it receives status and data or event callbacks; the second
 * argument goes to the base session and the PGP provider. Options are read and written through
 * getConfigValue, and the comma-separated logOptions decides what is logged.
 */
package SelveVik;

import java.util.Vector;

public class LogSession extends ScriptSession implements TextHandler, EventListener3
{
	public String sourceName = "";

	public String targetName = "";

	public String requestName = "";

	public String logFileName = "";

	public String dateFormatName = "";

	public String partnerName = "";

	public String senderName = "";

	public String receiverName = "";

	public String logValue = "";

	private String sourceText = "";

	public String transactionId = "";

	private Vector fields = new Vector();

	private byte[] rawPayload = LogSession.EMPTY_BYTES;

	public byte[] payloadBytes = LogSession.EMPTY_BYTES;

	public String messageText = "";

	private boolean prefixSet = true;

	private boolean configured = true;

	public String contentLabel = "";

	protected FileLogger logger = null;

	private byte[] bodyBytes = LogSession.EMPTY_BYTES;

	private String tagName = "";

	private String ownerName = "";

	private String sessionName = "";

	private X12Settings settings = new X12Settings();

	private String pendingName = "";

	protected String logPrefix2 = "";

	protected byte[] prefixBytes = LogSession.EMPTY_BYTES;

	private StreamCallback streamCallback = null;

	private EventListener3 listener = null;

	private PgpProvider provider = null;

	/**
	 * The default format gives a 14-digit stamp from year down to seconds.
	 */
	private String timeFormat = "yyyyMMddHHmmss";

	private String timeQualifier = "";

	private boolean contentInPayload = false;

	private boolean requireEncryption = false;

	private boolean requireSignature = false;

	private boolean statusSeen = false;

	private boolean errorSeen = false;

	/**
	 * Tokens looked up in logOptions by isLogEnabled; "all" turns on every category.
	 */
	private static String allToken = "all";

	private static String statusToken = "status";

	private static String errorsToken = "errors";

	private static String requestToken = "request";

	private static String payloadToken = "payload";

	private static String receiptToken = "receipt";

	private String logOptions = "status,errors";

	public LogSession(Object ftpClientObject, Object httpClientObject)
	{
		super(httpClientObject);
		// Each interface is checked separately, so one object may serve as stream callback, event
		// listener, both or neither.
		if (ftpClientObject instanceof StreamCallback)
			streamCallback = (StreamCallback) ftpClientObject;
		if (ftpClientObject instanceof EventListener3)
			listener = (EventListener3) ftpClientObject;
		logger = new FileLogger(this);
		provider = new PgpProvider(this, httpClientObject);
	}

	public String getLogOptions()
	{
		return logOptions;
	}

	public void setLogOptions(String s)
	{
		logOptions = s;
	}

	protected boolean isLogEnabled(String s)
	{
		// Matching is a case-sensitive substring search: with the default "status,errors",
		// isLogEnabled("status") is true and isLogEnabled("payload") is false. Values given to
		// setLogOptions directly are not lowercased, unlike the LogOptions config path.
		return logOptions.indexOf(allToken) != -1 || logOptions.indexOf(s) != -1;
	}

	public void logMessage(String dir2) throws ProtocolException
	{
		// Only sets the logger's output directory; nothing is written here.
		logger.setDirectory(dir2);
	}

	public void setSenderName(String g) throws ProtocolException
	{
		senderName = g;
	}

	public void setSenderFilter(String d)
	{
		// The value is kept in logFileName.
		logFileName = d;
	}

	public boolean isRequireEncryption()
	{
		return requireEncryption;
	}

	public void setRequireEncryption(boolean e)
	{
		requireEncryption = e;
	}

	public boolean isRequireSignature()
	{
		return requireSignature;
	}

	public void setRequireSignature(boolean e)
	{
		requireSignature = e;
	}

	public void isCrLfClean(byte[] e)
	{
		// The bytes become the PGP provider's recipient key.
		provider.setRecipientKey(e);
	}

	public void setPayloadBytesAlt(byte[] signerKey)
	{
		// The bytes become the provider's signer key.
		provider.setSignerKey(signerKey);
	}

	public void setLogPrefix(String prefix)
	{
		prefixSet = true;
		logPrefix2 = prefix;
	}

	public void setPartnerName(String i)
	{
		// Stored in logValue; partnerName is left unchanged.
		logValue = i;
	}

	public void setTransactionId(String j)
	{
		transactionId = j;
	}

	public String getLogFilename()
	{
		return logger.getFileNameTemplate();
	}

	public void setLogFilename(String fn)
	{
		logger.setFileNameTemplate(fn);
	}

	@Override
	public int getLogLevel()
	{
		// The log level is kept as the PGP provider's iteration count, so getting and setting it
		// read and write that count.
		return provider.getIterationCount();
	}

	@Override
	public void setLogLevel(int level)
	{
		provider.setIterationCount(level);
	}

	@Override
	public boolean accept(StringBuffer s, String key)
	{
		// Supplies the TransactionId placeholder, matched case-insensitively; any other key
		// returns false and appends nothing.
		if (key.equalsIgnoreCase("TransactionId"))
		{
			s.append(transactionId);
			return true;
		} else
			return false;
	}

	@Override
	protected String getConfigValue(ConfigSetting option) throws ProtocolException
	{
		// Each known option with no value returns its current setting as text; with a value it
		// stores the setting and the method returns an empty string. Unknown options go to the
		// base session.
		if (option.matchesName("TimeCFormat"))
		{
			if (option.isBare())
				return timeFormat;
			timeFormat = option.getValue();
		} else
			if (option.matchesName("TimeCQualifier"))
			{
				if (option.isBare())
					return timeQualifier;
				timeQualifier = option.getValue();
			} else
				if (option.matchesName("LogFilename"))
				{
					if (option.isBare())
						return getLogFilename();
					setLogFilename(option.getValue());
				} else
					if (option.matchesName("ContentTypeInPayload"))
					{
						if (option.isBare())
							return "" + contentInPayload;
						contentInPayload = option.getBoolean();
					} else
						if (option.matchesName("VerifyHeaders"))
						{
							// VerifyHeaders maps to the provider's prepend-verify-header flag, and
							// ValidatePGPParams to its armored flag.
							if (option.isBare())
								return "" + provider.isPrependVerifyHeader();
							provider.setPrependVerifyHeader(option.getBoolean());
						} else
							if (option.matchesName("ValidatePGPParams"))
							{
								if (option.isBare())
									return "" + provider.isArmored();
								provider.setArmored(option.getBoolean());
							} else
								if (option.matchesName("LogLevel"))
								{
									if (option.isBare())
										return "" + getLogLevel();
									setLogLevel(option.getInt());
								} else
									if (option.matchesName("RequireEncryption"))
									{
										if (option.isBare())
											return "" + isRequireEncryption();
										setRequireEncryption(option.getBoolean());
									} else
										if (option.matchesName("LogOptions"))
										{
											if (option.isBare())
												return getLogOptions();
											// The value is lowercased so that the case-sensitive
											// search in isLogEnabled can match it.
											setLogOptions(option.getValueString().toLowerCase());
										} else
											if (option.matchesName("RequireSignature"))
											{
												if (option.isBare())
													return "" + isRequireSignature();
												setRequireSignature(option.getBoolean());
											} else
												return super.getConfigValue(option);
		return "";
	}

	@Override
	public void onWarning(String s)
	{
		if (listener != null)
			listener.onWarning(s);
		// Warnings reach the listener whether or not logging is on; the copy is appended, with a
		// line separator, to the .log file only when status or all is in logOptions.
		if (isLogEnabled(statusToken))
			logger.writeString(".log", s + AbstractStore.LINE_SEPARATOR);
	}

	@Override
	public void onMessage(String s, String s1, String s2, String as[])
	{
		if (listener != null)
			listener.onMessage(s, s1, s2, as);
	}

	@Override
	public void onEvent(String s, String s1, String s2)
	{
		if (listener != null)
			listener.onEvent(s, s1, s2);
		// Marks that an event arrived, after forwarding it.
		statusSeen = true;
	}

	@Override
	public void onDetail(String s, String s1, String s2, String s3)
	{
		if (listener != null)
			listener.onDetail(s, s1, s2, s3);
		// Marks that a detail arrived, after forwarding it.
		errorSeen = true;
	}

	@Override
	public void onCount(String s, String s1, int i)
	{
		if (listener != null)
			listener.onCount(s, s1, i);
	}

	@Override
	public void onFrame(long l, int i, int j, boolean flags[])
	{
		if (listener != null)
			listener.onFrame(l, i, j, flags);
	}

	@Override
	public void logMessage(int i, String s)
	{
		// Status and data calls are dropped when the first constructor argument was not a
		// StreamCallback.
		if (streamCallback != null)
			streamCallback.onStatus(i, s);
	}

	@Override
	public void store(String s, byte[] data)
	{
		if (streamCallback != null)
			streamCallback.onData(s, data);
	}
}
