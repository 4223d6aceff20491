/*
 * Mutable holder for one error's code, number, descriptions, source and detail, plus ebMS
 * attributes such as origin and the referenced message id. toString renders it as a one-line
 * summary.
 */
package SelveVik;

/**
 * <p>Title: Error Info</p>
 * <p>Description: The ERROR_INFO class encapsulates pertinent
 * infomation for an exception (error).</p>
 *
 */
public class ErrorInfo extends ComponentBase {

    private String code = "";
    private String source = "";
    private String shortDescription = "";
    private String description = "";
    /**
     * The defaults describe a retryable error with Communication severity in the ebms category
     * until the setters change them.
     */
    private String severity = "Communication";
    private String category = "ebms";
    private String detail = "";
    private int errorNumber = 0;
	private boolean retryable = true;
    private String origin = "";
    private String refToMessageId = "";


    public ErrorInfo() {
    }

    /**
     * Leaves severity, category, source, detail, origin and the referenced message id at their
     * defaults.
     */
    public ErrorInfo(String code, int errorNumber, String desc, String shortDesc) {
        this.code= code;
        this.errorNumber = errorNumber;
        this.description = desc;
        this.shortDescription = shortDesc;
    }

    /*
    * Property: Severity
    */
   public void setSeverity(String severity) {
      this.severity = severity;
   }


   public String getCode() {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }


    public String getSource()
    {
        return this.source;
    }
    public void setSource(String source)
    {
        this.source = source;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }
    public void setCategory(String category) {
        this.category = category;
    }

    public String getDetail()
    {
        return this.detail;
    }
    /*
     * Set extra detail data.
     */
    public void setDetail(String p)
    {
        this.detail = p;
    }

   public int getErrorNumber() {
      return errorNumber;
   }

   public void setErrorNumber(int errorNumber) {
        this.errorNumber = errorNumber;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getDescription() {
        return description;
    }

    /** The ebMS 3 Error @origin (ebMS, reliability, security). */
    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /** The id of the message this error is about (@refToMessageInError). */
    public String getRefToMessageId() {
        return refToMessageId;
    }

    public void setRefToMessageId(String refToMessageId) {
        this.refToMessageId = refToMessageId;
    }

    public void setRetryable(boolean retryable)
	{
		this.retryable = retryable;
	}

    @Override
    public String toString()
    {
        String errorInfo = "";
        errorInfo = "errorCode: " + this.getCode();
        // The severity shown is derived from errorNumber through EdiComponent.getSeverityName, not
        // from the severity field.
        errorInfo += ", severity: " + EdiComponent.getSeverityName(this.getErrorNumber());
        // Optional parts are added only when non-empty. With code E1, number n and only
        // shortDescription Bad set, the result is errorCode: E1, severity: (name for n),
        // ShortDescription: Bad.
        if (!StringUtil.isEmpty(this.getShortDescription())) {
            errorInfo += ", ShortDescription: ";
            errorInfo += this.getShortDescription();
        }
        if (!StringUtil.isEmpty(this.getSource())) {
            errorInfo += ", Description: ";
            errorInfo += this.getSource();
        }
        return errorInfo;
    }
}
