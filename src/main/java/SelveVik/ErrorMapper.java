package SelveVik;

/**
 * Maps HTTP errors to {@link CodedException2} instances.
 */
public class ErrorMapper
{
	//~ Instance fields ......................................................................

	private Exception           cause;
	private String              message;
	private String              url;
	private int                 statusCode;
	private String              fallbackMessage;
	private boolean             translateErrors;
	private String[]            fatalMessages;
	private ErrorDetails.Builder errorBuilder;


	//~ Constructors .........................................................................

	/**
	 * Creates a new ErrorMapper object.
	 *
	 * @param cause cause of the error
	 * @param location HTTP location being connected
	 * @param status HTTP status code
	 */
	public ErrorMapper( Exception cause, String location, int status )
	{
		this.cause      = cause;
		this.url        = location;
		this.statusCode = status;
	}

	//~ Methods ..............................................................................

	/**
	 * Sets the message to report.
	 *
	 * @param message the message to report
	 *
	 * @return this mapper
	 */
	public ErrorMapper setMessage( String message )
	{
		this.message = message;
		return this;
	}

	/**
	 * Sets the fallback message to report if no cause can be found and
	 * {@code setMessage} wasn't called.
	 *
	 * @param message the message to report
	 *
	 * @return this mapper
	 */
	public ErrorMapper setFallbackMessage( String message )
	{
		fallbackMessage = message;
		return this;
	}

	/**
	 * Whether or not to translate errors.
	 *
	 * @param flag whether or not to translate errors
	 *
	 * @return this mapper
	 */
	public ErrorMapper setTranslateErrors( boolean flag )
	{
		this.translateErrors = flag;
		return this;
	}

	/**
	 * Specifies a list of fatal messages that trigger the creation of a {@link
	 * CodedException2}.
	 *
	 * @param messages list of fatal messages
	 *
	 * @return this mapper
	 */
	public ErrorMapper setFatalMessages( String[] messages )
	{
		this.fatalMessages = messages;
		return this;
	}

	/**
	 * Sets the already initialized error builder.  Otherwise, one will be
	 * created.
	 *
	 * @param builder error builder to use
	 *
	 * @return this mapper
	 */
	public ErrorMapper setErrorBuilder( ErrorDetails.Builder builder )
	{
		errorBuilder = builder;
		return this;
	}

	/**
	 * Gets the error message associated with the exception.
	 *
	 * @return exception message
	 */
	public String getMessage()
	{
		String msg = message;
		// An explicitly set message wins; the cause is consulted only when it is empty.
		if ( ( cause != null ) && StringUtil.isEmpty( msg ) )
		{
			if ( ( cause instanceof ErrorCodeException )
				&& ( ( (ErrorCodeException) cause ).getErrorCode() == 301 ) )
			{
				// For error code 301 the cause text is used only for a 2xx status; otherwise the
				// fallback message replaces it.
				if ( ( statusCode >= 200 ) && ( statusCode <= 299 ) )
				{
					msg = StringUtil.getMessage( cause );
				}
				else
				{
					msg = fallbackMessage;
				}
			}
			else
			{
				msg = StringUtil.getMessage( cause );
			}
		}

		return msg;
	}

	/**
	 * Maps an HTTP status code to an error code.
	 *
	 * @param statusCode original HTTP error status code
	 * @param defaultCode error code returned for other status codes
	 *
	 * @return error code
	 */
	public static int mapStatusCode( int statusCode, int defaultCode )
	{
		// 401 and 429 are checked before the 4xx range so they keep their own codes.
		if ( statusCode == 401 )
		{
			return 262147;
		}

		if ( statusCode == 429 )
		{
			return 262148;
		}

		if ( ( statusCode >= 400 ) && ( statusCode <= 499 ) )
		{
			return 262146;
		}

		if ( ( statusCode >= 500 ) && ( statusCode <= 599 ) )
		{
			return 262149;
		}

		return defaultCode;
	}

	/**
	 * Extracts server host for a URL in the form hostname:port.
	 *
	 * @param serverUrl server URL
	 *
	 * @return server host if it can be determined or null otherwise
	 */
	public static String extractHost( String serverUrl )
	{
		if ( StringUtil.isEmpty( serverUrl ) )
		{
			return null;
		}

		try
		{
			ParsedUri      pn   = new ParsedUri( serverUrl );
			String         host = pn.getHost();
			// The port is appended only when the normalizer reports one, giving "host:port" or
			// just "host".
			if ( pn.getEffectivePort() != -1 )
			{
				host += ":" + pn.getEffectivePort();
			}

			return host;
		}
		catch ( Exception exc )
		{
			return null;
		}
	}

	private CodedException2 buildException( int code, String message )
	{
		ErrorDetails.Builder builder = errorBuilder;
		// A supplied builder is used once; later exceptions build a fresh one.
		errorBuilder = null;
		if ( builder == null )
		{
			builder =
				new ErrorDetails.Builder()
					   .setCategory( ErrorCategory.HTTP )
					   .putProperty( "http.status_code", statusCode + "" )
					   .putProperty( "exception.code", statusCode + "" )
					   .putNonEmptyProperty( "http.url", url );
		}

		builder.setCode( code ).setMessage( message );
		return SqlExceptions.wrapException( builder.build(), cause );
	}

	/**
	 * Checks for an HTTP error and throws a CodedException2 if one is found.
	 *
	 * @throws CodedException2 if an HTTP error is determined
	 */
	public void throwIfError()
		throws CodedException2
	{
		String msg = getMessage();
		if ( msg == null )
		{
			msg = "";
		}
		String fullMsg = msg;
		if ( StringUtil.isEmpty( fullMsg ) )
		{
			fullMsg = fallbackMessage;
		}

		String errHost  = extractHost( url );
		int    errCode2 = mapStatusCode( statusCode, 0 );

		// The host prefix is skipped when the message already names it, to avoid repeating it.
		if ( !StringUtil.isEmpty( errHost ) && ( fullMsg == null || !fullMsg.contains( errHost ) ) )
		{
			fullMsg =
				"Unable to connect to " + errHost + ". "
				+ ( fullMsg == null ? "" : fullMsg );
		}

		if ( translateErrors )
		{
			// The checks run in order and the first match throws; these calls assume msg is not
			// null.
			if ( msg.contains( "Action impossible while not connected." ) )
			{
				throw buildException( errCode2, fullMsg );
			}
			else if ( msg.startsWith( "Timeout" ) )
			{
				throw buildException( 262145,
					fullMsg );
			}
			else if ( msg.startsWith(
					"System error: Connection timed out" ) )
			{
				throw buildException( 262145,
					fullMsg );
			}
			else if ( msg.contains( "System error: Connection reset" ) )
			{
				throw buildException( errCode2, fullMsg );
			}
			else if ( msg.startsWith( "System error: Socket is closed" ) )
			{
				throw buildException( errCode2, fullMsg );
			}
			else if ( msg.contains( "Remote host terminated the handshake" ) )
			{
				throw buildException( errCode2, fullMsg );
			}
			else if ( StringUtil.contains( msg, "Read timed out", true ) )
			{
				StringBuilder err = new StringBuilder();
				if ( !StringUtil.isEmpty( errHost ) )
				{
					err.append( errHost );
				}

				if ( err.length() > 0 )
				{
					err.append( ", " );
				}

				err.append( msg );
				if ( !StringUtil.isEmpty( fallbackMessage ) )
				{
					err.append( ", Status: " ).append( fallbackMessage );
				}

				throw buildException( 262145,
					err.toString() );
			}
			else if ( statusCode == 504)
			{
				StringBuilder err = new StringBuilder();
				err.append("HTTP protocol error. 504 GATEWAY_TIMEOUT. ");
				if (!StringUtil.isEmpty(msg))
					err.append(msg);
				throw buildException(262149, err.toString());
			}
			else if ( cause instanceof ErrorCodeException )
			{
				translateSocketError( (ErrorCodeException) cause, msg, errHost );
			}
		}

		// Fatal messages are checked only if no translated error was thrown above.
		if ( fatalMessages != null )
		{
			for ( String fatal : fatalMessages )
			{
				if ( msg.contains( fatal ) )
				{
					throw buildException( errCode2, fullMsg );
				}
			}
		}
	}

	private void translateSocketError( ErrorCodeException error, String msg,
		String errHost )
		throws CodedException2
	{
		boolean match   = false;
		int     errCode = 0;
		// Error codes not listed here mean no exception is thrown from this method.
		switch ( error.getErrorCode() )
		{
			case 10052:

			case 10060:
				errCode = 262145;
				match   = true;
				break;

			// 276 matches but keeps error code 0.
			case 276:
				match = true;
				break;

			case 163:

			case 164:

			case 165:

			case 32000:

			case 10054:

			case 10035:
				errCode = mapStatusCode( statusCode, 0 );
				match   = true;
		}

		if ( !match )
		{
			return;
		}

		String  detailMessage = msg;
		// A fallback message equal to "OK" is not used as detail.
		if ( StringUtil.isEmpty( detailMessage ) && !StringUtil.equalsIgnoreCase( fallbackMessage, "OK" ) )
		{
			detailMessage = fallbackMessage;
		}

		if ( StringUtil.isEmpty( detailMessage ) )
		{
			detailMessage = StringUtil.getMessage( cause );
		}

		if ( !StringUtil.isEmpty( errHost ) )
		{
			detailMessage =
				"Unable to connect to " + errHost + ". " + detailMessage;
		}

		throw buildException( errCode, detailMessage );
	}
}
