package SelveVik;

/**
 * Holds the state, last error and retry limit for a SqlStatement; the state starts at 0.
 */
class ResultHolder 
{
	private SqlStatement  owner;
	private int 		  state;
	private Exception     error;
	private int      maxRetries;

	public ResultHolder(final SqlStatement owner, 
						final int maxRetries
                        ) {
		this.owner = owner;
		this.maxRetries = maxRetries;
		this.state = 0;
	}

	public void setState(final int state) {
		this.state = state;
	}

	public void setError(final Exception ex) {
		this.error = ex;
	}
	
	public int getState() {
		return this.state;
	}

	public Exception getError() {
		return this.error;
	}
	
	public int getMaxRetries() {
		return this.maxRetries;
	}
}
