/*
 * Passes progress callbacks on to an HTTP request and enforces an optional deadline as they
 * arrive. After most forwarded events, the current time is compared with the deadline. The first
 * time it has passed, the request is interrupted and the expired flag is latched.
 */
package SelveVik;

public class TimeoutListener implements ProgressStatusListener
{
	private HttpRequest delegate;
	private long deadline;
	private boolean expired;

	public TimeoutListener(HttpRequest _delegate)
	{
		this.delegate = _delegate;
		// -1 means no deadline. Otherwise the value is an absolute time in milliseconds, compared
		// with System.currentTimeMillis.
		this.deadline = -1L;
	}

	public void setDeadline(long value)
	{
		this.deadline = value;
	}

	public boolean isExpired()
	{
		return this.expired;
	}

	private void checkDeadline()
	{
		if (this.deadline == -1L)
		{
			return;
		}
		// Latching the flag makes interrupt happen at most once.
		if (this.expired)
		{
			return;
		}
		if (System.currentTimeMillis() >= this.deadline)
		{
			this.expired = true;
			this.delegate.interrupt();
		}
	}

	@Override
	public void onMessage(int severity, String subject)
	{
		this.delegate.fireConnectionEvent(severity, subject);
		this.checkDeadline();
	}

	@Override
	public void onEvent(String subject, int severity, String message)
	{
		this.delegate.fireStatusEvent(subject, severity, message, "");
		this.checkDeadline();
	}

	@Override
	public void onWarning(int severity, String message)
	{
		// Warning, detail, certificate and triple callbacks forward without checking the deadline.
		this.delegate.onMessage(severity, message);
	}

	@Override
	public void onDetail(int severity, String message)
	{
		this.delegate.fireError(severity, message);
	}

	@Override
	public void onPair(String field, String value)
	{
		this.delegate.fireHeaderPair(field, value);
		this.checkDeadline();
	}

	@Override
	public void onFlags(String flags, boolean[] answers)
	{
		this.delegate.onRedirect(flags, answers);
		this.checkDeadline();
	}

	@Override
	public void onRecord(String root, String valueName, String typeName, String flags, String data, boolean vbin)
	{
		this.delegate.fireCookie(root, valueName, typeName, flags, data, vbin);
		this.checkDeadline();
	}

	@Override
	public void onNamed(String item, int id, String name)
	{
		this.delegate.fireStatusLine(item, id, name);
		this.checkDeadline();
	}

	@Override
	public void onCount(int phaseId)
	{
		this.delegate.onTransferStart(phaseId);
		this.checkDeadline();
	}

	@Override
	public void onStatus(int phaseId)
	{
		this.delegate.onTransferEnd(phaseId);
		// Only phase 0 checks the deadline when it ends.
		if (phaseId == 0)
		{
			this.checkDeadline();
		}
	}

	@Override
	public void onPacket(int vHandle, long totalBytes, int recNumber, byte[] recData)
	{
		this.delegate.onData(vHandle, totalBytes, recNumber, recData);
		this.checkDeadline();
	}

	@Override
	public void onText(String text)
	{
		this.delegate.onTlsStatus(text);
		this.checkDeadline();
	}

	@Override
	public void onBlob(byte[] bodyData, String message, String type, String labels, boolean[] sslplugin)
	{
		this.delegate.checkServerCertificate(bodyData, message, type, labels, sslplugin);
	}

	@Override
	public void onTriple(int code, String local, String remote)
	{
		this.delegate.logMessage(code, local, remote);
	}
}
