/*
 * Parses a comma-separated option string into public flags and values for an HTTP test comparison,
 * and writes them back as a similar comma-separated string. load reads the test file, if it
 * exists, only to choose its line separator. It then records the file names and switches on the
 * flags named in the options. toString walks the fields in a fixed order and joins the set ones
 * with appendSeparator.
 */
package SelveVik;

import java.io.File;

public class HttpTestOptions {

    public Boolean flagOne = null;

    public Boolean flagTwo = null;

    public boolean checkStatusCode;

    public boolean checkStatusMessage;

    public boolean checkResponseHeaders;

    public boolean checkRequestHeaders;

    public boolean checkResponseLines;

    public boolean checkRequestLines;

    public boolean validateUrl;

    public boolean validateHttpMethod;

    public boolean caseInsensitive;

    public boolean ignoreOrder;

    public boolean validateRequestHeaders;

    public boolean encodeRequest;

    public boolean encodeResponse;

    public boolean resetConnection;

    public boolean interrupted;

    public String skipHeaders;

    public String skipUrlParameters;

    public String skipRequestElements;

    public GrowableByteBuffer extraOptions = new GrowableByteBuffer();

    /**
     * Set by load from the test file's content; toString writes it as raw characters after
     * "LineSeparator=".
     */
    public String lineSeparator;

    /**
     * name of the http test file the options were loaded for.
     */
    public String httpTestFile;

    /**
     * name of the http test report file.
     */
    public String reportFile;

    /**
     * token mask
     */
    public String tokenMask = "";

    public String textSlotX;

    public String textSlotY;

    public String textSlotZ;

    /**
     * @param httpTestFile
     *            file name
     * @param reportFile
     *            report file
     * @param options
     *            comma separated options
     * @return options object
     * @throws FunctionException
     */
    public static HttpTestOptions load(final String httpTestFile, final String reportFile, final String options) throws CodedException2 {
        String text = null;
        HttpTestOptions httpTestOptions = new HttpTestOptions();
        // A missing file leaves text null, and the fileExists test in the separator check keeps
        // contains from running on null.
        boolean fileExists = StringUtil.fileExists(new File(httpTestFile));
        if (fileExists) {
            text = StringUtil.readText(httpTestFile, "utf-8");
        }
        httpTestOptions.lineSeparator = "\r\n";
        // The default "\r\n" stays unless the file has "\n" but no "\r\n" anywhere: "a\nb" picks
        // "\n", a mixed "a\r\nb\nc" keeps "\r\n", and a file without breaks keeps "\r\n".
        if (fileExists && !text.contains("\r\n") && text.contains("\n")) {
            httpTestOptions.lineSeparator = "\n";
        }
        // The file names are stored before the empty-options return, so both paths keep them.
        httpTestOptions.httpTestFile = httpTestFile;
        httpTestOptions.reportFile = reportFile;
        // With no options only the request and response line checks are on; every other flag stays
        // false and the mask stays empty.
        if (StringUtils.isEmpty(options)) {
            httpTestOptions.checkRequestLines = true;
            httpTestOptions.checkResponseLines = true;
            return httpTestOptions;
        }
        // Tokens are matched without regard to case and unknown ones are ignored. A repeated token
        // just sets its field again, and for prefixed options the last one wins. Values cannot
        // contain commas, since the whole string is split on them.
        for (String opt : StringUtil.split(options, ",")) {
            // StatusCode is tested by its own if, so its token still runs through the else-if
            // chain below, where nothing else matches it.
            if (StringUtils.equalsIgnoreCase(opt, "StatusCode")) {
                httpTestOptions.checkStatusCode = true;
            }
            if (StringUtils.equalsIgnoreCase(opt, "StatusMessage")) {
                httpTestOptions.checkStatusMessage = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "RequestHeaders")) {
                httpTestOptions.checkRequestHeaders = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "ResponseHeaders")) {
                httpTestOptions.checkResponseHeaders = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "RequestLines")) {
                httpTestOptions.checkRequestLines = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "ResponseLines")) {
                httpTestOptions.checkResponseLines = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "ValidateUrl")) {
                httpTestOptions.validateUrl = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "ValidateHttpMethod")) {
                httpTestOptions.validateHttpMethod = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "ValidateRequestHeaders")) {
                httpTestOptions.validateRequestHeaders = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "IgnoreOrder")) {
                httpTestOptions.ignoreOrder = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "CaseInsensitive")) {
                httpTestOptions.caseInsensitive = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "EncodeRequest")) {
                httpTestOptions.encodeRequest = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "EncodeResponse")) {
                httpTestOptions.encodeResponse = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "ResetConnection")) {
                httpTestOptions.resetConnection = true;
            } else if (StringUtils.equalsIgnoreCase(opt, "Interrupted")) {
                httpTestOptions.interrupted = true;
            } else if (StringUtil.startsWith(opt, "TokenMask=", true)) {
                httpTestOptions.tokenMask = opt.substring(10);
            } else if (StringUtil.startsWith(opt, "SkipURLParameters=", true)) {
                httpTestOptions.skipUrlParameters = opt.substring(18);
            } else if (StringUtil.startsWith(opt, "SkipRequestElements=", true)) {
                httpTestOptions.skipRequestElements = opt.substring(20);
            } else if (StringUtil.startsWith(opt, "SkipHeaders=", true)) {
                httpTestOptions.skipHeaders = opt.substring(12);
            }

        }
        return httpTestOptions;
    }

    @Override
    public String toString() {
        // Flags come first in a fixed order, then the text values, each skipped when false or
        // empty. For example, StatusCode and IgnoreOrder from load on a missing file give
        // "StatusCode,IgnoreOrder,LineSeparator=\r\n,HttpTestFile=<name>".
        StringBuilder options = new StringBuilder();
        if (checkStatusCode) {
            options.append("StatusCode");
        }
        if (checkStatusMessage) {
            appendSeparator(options);
            options.append("StatusMessage");
        }
        if (checkRequestHeaders) {
            appendSeparator(options);
            options.append("RequestHeaders");
        }
        if (checkResponseHeaders) {
            appendSeparator(options);
            options.append("ResponseHeaders");
        }
        if (checkRequestLines) {
            appendSeparator(options);
            options.append("RequestLines");
        }
        if (checkResponseLines) {
            appendSeparator(options);
            options.append("ResponseLines");
        }
        if (validateUrl) {
            appendSeparator(options);
            options.append("ValidateUrl");
        }
        if (validateHttpMethod) {
            appendSeparator(options);
            options.append("ValidateHttpMethod");
        }
        if (ignoreOrder) {
            appendSeparator(options);
            options.append("IgnoreOrder");
        }
        if (validateRequestHeaders) {
            appendSeparator(options);
            options.append("ValidateRequestHeaders");
        }
        if (caseInsensitive) {
            appendSeparator(options);
            options.append("CaseSensitive");
        }
        if (encodeRequest) {
            appendSeparator(options);
            options.append("EncodeRequest");
        }
        if (encodeResponse) {
            appendSeparator(options);
            options.append("EncodeResponse");
        }
        if (resetConnection) {
            appendSeparator(options);
            options.append("ResetConnection");
        }
        if (interrupted) {
            appendSeparator(options);
            options.append("Interrupted");
        }
        // Any object from load has a separator, so this entry appears unless the field is cleared.
        if (!StringUtils.isEmpty(lineSeparator)) {
            appendSeparator(options);
            options.append("LineSeparator=").append(lineSeparator);
        }
        if (!StringUtils.isEmpty(httpTestFile)) {
            appendSeparator(options);
            options.append("HttpTestFile=").append(httpTestFile);
        }
        if (!StringUtils.isEmpty(skipHeaders)) {
            appendSeparator(options);
            options.append("SkipHeaders=").append(skipHeaders);
        }
        // tokenMask starts as "", so it is written only after an option or a caller sets it.
        if (!StringUtils.isEmpty(tokenMask)) {
            appendSeparator(options);
            options.append("TokenMask=").append(tokenMask);
        }
        if (!StringUtils.isEmpty(skipUrlParameters)) {
            appendSeparator(options);
            options.append("SkipURLParameters=").append(skipUrlParameters);
        }
        if (!StringUtils.isEmpty(skipRequestElements)) {
            appendSeparator(options);
            options.append("SkipRequestElements=").append(skipRequestElements);
        }
        return options.toString();
    }

    /**
     * appends a comma unless the builder is still empty.
     *
     * @param options
     *            builder to append to
     */
    private void appendSeparator(final StringBuilder options) {
        // Testing the length keeps a leading comma off the first entry, whichever flag happens to
        // come first.
        if (options.length() > 0) {
            options.append(",");
        }
    }

}

// EOF
