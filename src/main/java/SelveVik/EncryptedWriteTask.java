package SelveVik;

final class EncryptedWriteTask extends AbstractFilterWrapper
{
	private final OkPacketInfo params;
	private final boolean useChecksum;

	public EncryptedWriteTask(SystemVariables context, OkPacketInfo result, boolean useChecksum)
	{
		super(context);

		this.params = result;
		this.useChecksum = useChecksum;
	}

	@Override
	public void checkDeadline()
	throws RuntimeException
	{
		// The OK packet is built from the sequence id, affected rows, insert id, warnings, info,
		// the more-results flag and the encoding.
		byte[] packet = MySqlPacketCodec.buildOkPacket(
			this.inner.getSequenceId(), this.params.getAffectedRows(), this.params.getLastInsertId(), this.params.getWarnings(), this.params.getInfo(), this.useChecksum,
			this.inner.getEncoding()
		);

		this.inner.getOutput().write(packet, 0, packet.length);
	}

	@Override
	public long remainingMillis()
	{
		// -1 means the size is unknown.
		return -1L;
	}
}
