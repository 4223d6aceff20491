package SelveVik;

/**
 * How a stored procedure is called: the call template, the parsed CALL or EXEC text whose markers
 * place the arguments (null for a bare procedure name), and the parameters of a passthrough call
 * text as the data source described them (null when it gave none).
 */
public class CallSettings {

	private final ResultNode template;

	private final TokenInfo[] passthroughParams;

	public CallSettings(ResultNode template, TokenInfo[] passthroughParams) {
		this.template = template;
		this.passthroughParams = passthroughParams;
	}

	public ResultNode getTemplate() {
		return template;
	}

	public TokenInfo[] getPassthroughParams() {
		return passthroughParams;
	}
}
