package SelveVik;

class SqlErrorHelper extends SqlExceptions {

	/**
	 * Errors built here carry a PlaceholderNode detail, and isRecoverable looks for exactly that
	 * marker.
	 */
	public static ErrorChainException wrapError(ErrorDetails info) {
		return new ErrorChainException(info).setErrorDetail(new PlaceholderNode());
	}

	public static boolean isRecoverable(CodedException2 ex) {
		if (ex instanceof ErrorChainException) {
			return ((ErrorChainException)ex).getErrorDetail() instanceof PlaceholderNode;
		}
		return ex instanceof RecoverableCodedException;
	}
}
