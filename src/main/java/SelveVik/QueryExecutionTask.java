/*
 * Sends a result set to a MySQL client. checkDeadline runs writeRows and then closes the result
 * set. writeRows sends the column-count header, one field packet per column and an EOF, then the
 * rows, an error packet if a row failed, and a closing EOF. Rows go through a SegmentBuffer sized
 * by the session's maxAllowedPacket. rowCount records how many rows were sent and is what
 * remainingMillis reports.
 */
package SelveVik;

import java.nio.charset.Charset;

/**
 * Query execution task
 */
final class QueryExecutionTask extends AbstractFilterWrapper
{
	/**
	 * Filter audit
	 */
	private final RemotingLogger listener;
	
	/**
	 * Result set to write
	 */
	private final MysqlQueryResult parameters;
	
	/**
	 * Flag passed to the EOF packets
	 */
	private final boolean streaming;

	/**
	 * Number of written rows
	 */
	private long rowCount;
	
	/**
	 * Constructor
	 * @param monitor audit logger
	 * @param manager target session
	 * @param channel result set
	 * @param p3 flag passed to the EOF packets
	 */
	public QueryExecutionTask(final RemotingLogger monitor,
			  				final SystemVariables manager, final MysqlQueryResult channel,
			  				final boolean p3)
	{
		super(manager);
		
		this.listener = monitor;
		parameters = channel;
		streaming = p3;
		rowCount = 0L;
	}
	
	/**
	 * Run interceptor
	 * @exception RuntimeException exception
	 */
	@Override
	public void checkDeadline() throws RuntimeException {
		// The client charset is read once and used for column labels and row values.
		try {
			final Charset charset = inner.getCharset();
			
			writeRows(parameters, streaming, charset);
		}
		catch (final CodedException2 e) {
			// A CodedException2 is logged with its stack trace when a logger is present, then
			// answered with a serverGone error step instead of being rethrown; other exceptions
			// are wrapped in RuntimeException.
			if (listener != null)
				listener.log(0, inner.getSessionId(),
						DatedFileLogger.getStackTraceText(e));
			
			new ChecksumStep(inner, MySqlErrorCode.serverGone.withMessage(
					CodedException.messageOf(e))).checkDeadline();
		}
		catch (final Exception e) {
			throw (new RuntimeException(CodedException.messageOf(e), e));
		}
		finally {
			// The result set is closed on every path, including after the error step or a rethrow.
			parameters.close();
		}
	}
	
	/**
	 * Write rows
	 * @param rs result set
	 * @param binary flag passed to the EOF packets
	 * @param charset default client character set
	 * @throws Exception exception
	 */
	protected void writeRows(final MysqlQueryResult rs, final boolean binary,
		final Charset charset) throws Exception
	{
		Exception rootEx = null;
		final ClientOutput os = inner.getOutput();
		final BufferedByteSink bi = new BufferedByteSink();
		// Header packets are built in the shared sink bi, which is reset after each write so the
		// next packet starts empty.
		byte[] output = MySqlPacketCodec.buildResultSetHeader(bi,
	    		inner.getSequenceId(),  rs.getColumnCount(), null);

		os.write(output, 0, output.length);
		bi.reset();

        final MySqlPacketCodec.StringPacketWriter tvalue = new MySqlPacketCodec.StringPacketWriter(charset);

		for (int col = 0; col < rs.getColumnCount(); col++) {
		    final ColumnDefinition cd = rs.getColumn(col);
			// Raw results label each column from the cursor's column list; otherwise every column
			// gets rs.getName().
			final String label = (!rs.isRaw()) ? rs.getName() :
					rs.getCursor().getColumns()[col].getName();
			
			output = MySqlPacketCodec.buildFieldPacket(
						bi, inner.getSequenceId(),
						cd, label, false, charset);
			        
			os.write(output, 0, output.length);
			bi.reset();
		}
	     	    
		output = MySqlPacketCodec.buildEofPacket(bi, inner.getSequenceId(), 0, 0, binary);
			    
		os.write(output, 0, output.length);
		bi.reset();
		
		// Falls back to MySqlPacketCodec.maxPacketSize when the session has no maxAllowedPacket
		// value.
		final int maxPacketSize = inner
				.getScope().localStore.getInt(SessionVariables.maxAllowedPacket, MySqlPacketCodec.maxPacketSize);
		final SegmentBuffer out = new SegmentBuffer(maxPacketSize, inner);
		
		// Stream mode pulls rows until the result set or the session ends. A row conversion error
		// is logged, kept in rootEx and ends the loop.
		if (rs.isStreamMode()) {
		    while (inner.isActive() && rs.next()) {
        	    out.beginSegment(inner.getSequenceId());

	    	    try {
			        MySqlPacketCodec.writeRowWithConverter(out, rs, -1, charset, tvalue);
			    }
			    catch (final Exception e) {
			        if (listener != null)
			            listener.log(0, inner.getSessionId(),
			                    StringUtil.getMessage(e));
			        
			        rootEx = e;
			        break;
			    }
	    	    finally {
	    	        // The finally block writes whatever the segment holds and counts the row even
	    	        // when conversion failed, so rowCount includes the failed row.
	    	        os.write(out.toByteArray(), 0, out.getPosition());	    	        
	    	        out.reset();
	    	        rowCount++;
	    	    }
		    }
		}
		else {
		    // Non-stream results are written by index with no per-row error handling, so any
		    // failure propagates to checkDeadline.
		    for (int i = 0; i < rs.getRowCount(); i++) {
		        out.beginSegment(inner.getSequenceId());
		        MySqlPacketCodec.writeRow(out, rs, i, charset);
		        os.write(out.toByteArray(), 0, out.getPosition());	    	        
		        out.reset();
		    }
		    
		    rowCount = rs.getRowCount();
		}
		
		// After a stream failure, an error packet carrying the exception message is sent before
		// the final EOF.
		if (rootEx != null) {
			final Exception e = rootEx;
		        
			output = MySqlPacketCodec.buildErrorPacket(inner.getSequenceId(),
							 new MySqlErrorCode(1049, 
		    			"42000", StringUtil.getMessage(e)), inner.getCharset());
			    
			os.write(output, 0, output.length);
		}
		
		output = MySqlPacketCodec.buildEofPacket(bi, inner.getSequenceId(), 0, 0, binary);
		    
		os.write(output, 0, output.length);
	}

	/**
	 * Return number of written rows
	 * @return number of written rows
	 */
	@Override
	public long remainingMillis() {
		// Returns the row count from the last writeRows, not a time.
		return (rowCount);
	}
}
