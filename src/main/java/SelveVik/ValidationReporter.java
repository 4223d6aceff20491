package SelveVik;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Appends one block per HTTP exchange to the test file. Each block is a header line of " |
 * "-separated directives, followed by the captured text sections they refer to by line range.
 */
public class ValidationReporter
{
    private final HttpTestOptions config;
    private boolean stopped;
    /**
     * Maps a Base64 SHA-1 digest to a stored response file. It is shared by all instances, so
     * every access locks it.
     */
    private static HashMap<String, String> hashToPath = new HashMap();

    public ValidationReporter(HttpTestOptions config)
    {
        this.config = config;
    }

    public void interrupt()
    {
        this.stopped = true;
    }

    /**
     * Only data type 1 is buffered as response bytes. An append failure is swallowed and that
     * chunk is lost.
     */
    public void onData(int dataType, byte[] data, int offset, int length)
    {
        if (dataType == 1)
        {
            try
            {
                this.config.extraOptions.append(data, offset, length);
            }
            catch (CodedException2 fe)
            {
            }
        }
    }

    public void logExchange(DefaultQueryContext request, HttpRequestConfig requestMessage, String contentType, int status, String responseContentType)
    {
        // Only status 1 produces a log entry.
        if (status == 1)
        {
            String headers1 = request.config("SentHeaders");
            String headers2 = request.getMessage();
            if (!this.config.lineSeparator.equals("\r\n"))
            {
                headers1 = StringUtil.replace(headers1, "\r\n", this.config.lineSeparator);
                headers2 = StringUtil.replace(headers2, "\r\n", this.config.lineSeparator);
            }
            String responseType = request.getDomain();
            this.config.textSlotX = headers1.trim();
            this.config.textSlotZ = headers2.trim();
            // The encode flags only ever go from false to true. Once any exchange has a non-text
            // type, later exchanges on the same options are also Base64-encoded.
            this.config.encodeRequest = this.config.encodeRequest ? true : !requestMessage.isTextType(responseType);
            this.config.encodeResponse = this.config.encodeResponse ? true : !requestMessage.isTextType(responseContentType);
            try
            {
                if (this.config.encodeRequest)
                {
                    this.config.textSlotY = StringUtil.encodeBase64String(request.getBody());
                }
                else
                {
                    this.config.textSlotY = StringUtil.decode(request.getBody(), contentType);
                }
            }
            catch (IllegalArgumentException fe)
            {
                // an unknown charset name: the request text is left out
            }
            this.writeLog(requestMessage.getTargetUrl(), requestMethod(headers1), request.getSchema(), responseType);
            // Clears the interrupt mark after each logged exchange, so "Interrupted" shows only
            // for an interrupt since the previous entry.
            this.stopped = false;
        }
    }

    /**
     * The method of a sent request head: the first word of its request line ("GET /a HTTP/1.1").
     */
    private static String requestMethod(String head)
    {
        int space = head.indexOf(' ');
        return (space > 0) ? head.substring(0, space) : "";
    }

    /**
     * URLs containing tokenMask (case-insensitive) are not logged. Line numbers count from the
     * block start. Each section starts 2 lines after the previous end. For example, 3 header lines
     * after line 0 give RequestHeaders=2,4.
     */
    private void writeLog(String url, String httpMethod, String statusLine, String responseContentType)
    {
        Boolean flag1 = this.config.flagOne;
        Boolean flag2 = this.config.flagTwo;
        if (!StringUtil.isEmpty(this.config.tokenMask) && StringUtil.contains(url, this.config.tokenMask, true))
        {
            return;
        }
        StringBuilder meta = new StringBuilder();
        int lineCount = 0;
        int l = lineCount;
        StringBuilder content = new StringBuilder();
        if (this.config.validateHttpMethod)
        {
            meta.append("ValidateHTTPMethod=").append(httpMethod.toUpperCase());
        }
        if ((this.config.checkRequestHeaders) && ((flag1 == null) || (!flag1.booleanValue())))
        {
            lineCount += 2;
            String[] parts = StringUtil.split(this.config.textSlotX, this.config.lineSeparator);
            int partCount = parts.length;
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            // A section with n lines spanning from lineCount ends at lineCount+n-1. That end
            // becomes the base for the next section.
            l = lineCount + partCount - 1;
            meta.append("RequestHeaders=").append(lineCount).append(",").append(l);
            lineCount = l;
            content.append(this.config.textSlotX)
                .append(this.config.lineSeparator);
            appendLineEnd(this.config, content);
        }
        if ((this.config.checkRequestLines) && (!StringUtil.isEmpty(this.config.textSlotY)) && ((flag1 == null) || (!flag1.booleanValue())))
        {
            lineCount += 2;
            String[] parts = StringUtil.split(this.config.textSlotY, this.config.lineSeparator);
            int partCount = parts.length;
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            l = lineCount + partCount - 1;
            meta.append("RequestLines=").append(lineCount).append(",").append(l);
            lineCount = l;
            String validationMode = "TEXT";
            String body = this.config.textSlotY.trim();
            // The mode is chosen by content type first, then by the body's leading character.
            // Anything else is TEXT.
            if (StringUtil.startsWith(responseContentType, "application/x-www-form-urlencoded", true))
            {
                validationMode = "URL";
            }
            else if (body.startsWith("<"))
            {
                validationMode = "XML";
            }
            else if ((body.startsWith("{")) || (body.startsWith("[")))
            {
                validationMode = "JSON";
            }
            // This separator is added unconditionally, since meta is already non-empty here.
            meta.append(" | ").append("ValidateRequest=").append(validationMode);
            if (this.config.encodeRequest)
            {
                if (meta.length() > 0)
                {
                    meta.append(" | ");
                }
                meta.append("EncodeRequest");
            }
            content.append(body.trim())
                .append(this.config.lineSeparator);
            appendLineEnd(this.config, content);
        }
        else
        {
            // The check is length > 1 rather than > 0. A one-character meta therefore gets no
            // separator.
            if (meta.length() > 1)
            {
                meta.append(" | ");
            }
            meta.append("RequestLines=-1,-1");
        }
        if (this.config.checkStatusCode)
        {
            // Takes the second space-separated token. For "HTTP/1.1 200 OK" this gives 200.
            String[] statusParts = StringUtil.split(statusLine, true, " ");
            if (statusParts.length >= 2)
            {
                if (meta.length() > 0)
                {
                    meta.append(" | ");
                }
                meta.append("StatusCode=").append(statusParts[1]);
            }
        }
        if ((this.config.checkStatusMessage) && (!StringUtil.isEmpty(statusLine)))
        {
            String trimmedStatus = statusLine.trim();
            int firstSpace = trimmedStatus.indexOf(" ");
            if (firstSpace >= 0)
            {
                int secondSpace = trimmedStatus.indexOf(" ", firstSpace + 1);
                if (secondSpace >= 0)
                {
                    // Everything after the second space. For "HTTP/1.1 404 Not Found" this gives
                    // "Not Found".
                    String statusMsg = trimmedStatus.substring(secondSpace + 1);
                    if (meta.length() > 0)
                    {
                        meta.append(" | ");
                    }
                    meta.append("StatusMessage=").append(statusMsg);
                }
            }
        }
        if ((this.config.checkResponseHeaders) && (!StringUtil.isEmpty(this.config.textSlotZ)) && ((flag2 == null) || (!flag2.booleanValue())))
        {
            lineCount += 2;
            String[] headerLines = StringUtil.split(this.config.textSlotZ, this.config.lineSeparator);
            int headerLineCount = headerLines.length;
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            l = lineCount + headerLineCount - 1;
            meta.append("ResponseHeaders=").append(lineCount).append(",").append(l);
            lineCount = l;
            content.append(this.config.textSlotZ)
                .append(this.config.lineSeparator);
            appendLineEnd(this.config, content);
        }
        if ((this.config.checkResponseLines) && ((flag2 == null) || (!flag2.booleanValue())))
        {
            l = writeResponse(meta, content, lineCount);
        }
        if (this.config.ignoreOrder)
        {
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            meta.append("IgnoreOrder");
        }
        if (this.config.validateRequestHeaders)
        {
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            meta.append("ValidateRequestHeaders");
        }
        if (this.config.caseInsensitive)
        {
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            meta.append("CaseInsensitive");
        }
        if (this.config.resetConnection)
        {
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            meta.append("ResetConnection");
        }
        if ((this.config.interrupted) && (this.stopped))
        {
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            meta.append("Interrupted");
        }
        if (this.config.validateUrl)
        {
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            // The "|" character is escaped as %7C so a URL cannot break the " | " directive
            // separators.
            meta.append("ValidateURL=").append(StringUtil.replace(url, "|", "%7C"));
        }
        if (!StringUtil.isEmpty(this.config.skipUrlParameters))
        {
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            meta.append("SkipURLParameters=")
                .append(this.config.skipUrlParameters);
        }
        if (!StringUtil.isEmpty(this.config.skipRequestElements))
        {
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            meta.append("SkipRequestElements=")
                .append(this.config.skipRequestElements);
        }
        if (!StringUtil.isEmpty(this.config.skipHeaders))
        {
            if (meta.length() > 0)
            {
                meta.append(" | ");
            }
            meta.append("SkipHeaders=").append(this.config.skipHeaders);
        }
        if (meta.length() > 0)
        {
            meta.append(" | ");
        }
        // Points 3 lines past the last section end, to where the next block begins.
        meta.append("NextData=").append(l + 3);
        meta.append(this.config.lineSeparator);
        try
        {
            StringUtil.writeText(meta.toString(), this.config.httpTestFile, true);
            StringUtil.writeText(content.toString(), this.config.httpTestFile, true);
        }
        catch (CodedException2 e) {}
    }

    /**
     * Consumes and resets the buffered response. It returns the last line used, or lineNum
     * unchanged when nothing is written inline.
     */
    private int writeResponse(StringBuilder metaBuffer, StringBuilder bodyBuffer, int lineNum)
    {
        byte[] responseData = this.config.extraOptions.toByteArray();
        this.config.extraOptions.reset();
        if (responseData.length == 0)
        {
            if (metaBuffer.length() > 0)
            {
                metaBuffer.append(" | ");
            }
            metaBuffer.append("ResponseLines=-1,-1");
            return lineNum;
        }
        if (this.config.encodeResponse)
        {
            if (metaBuffer.length() > 0)
            {
                metaBuffer.append(" | ");
            }
            metaBuffer.append("EncodeResponse");
        }
        try
        {
            // With a report directory set, the body goes to a separate file, and identical bodies
            // share one file by digest. Any failure here falls through to inline output.
            if (!StringUtil.isEmpty(this.config.reportFile))
            {
                if (!StringUtil.isDirectory(this.config.reportFile))
                {
                    StringUtil.createDirectory(this.config.reportFile);
                }
                String existingPath = this.findStoredResponse(responseData);
                if (existingPath == null)
                {
                    String tempFileName = StringUtil.getBaseName(this.config.httpTestFile) + "-" + StringUtil.randomUuid() + ".txt";
                    existingPath = StringUtil.resolvePath(this.config.reportFile, tempFileName);
                    this.saveResponse(existingPath, responseData);
                    byte[] digest = StringUtil.digest("SHA-1", responseData);
                    synchronized (hashToPath)
                    {
                        hashToPath.put(StringUtil.encodeBase64String(digest), existingPath);
                    }
                }
                String relativePath = StringUtil.relativePath(existingPath, StringUtil.getParentDirectory(this.config.httpTestFile));
                if (metaBuffer.length() > 0)
                {
                    metaBuffer.append(" | ");
                }
                metaBuffer.append("StreamResponse=").append(relativePath);
                return lineNum;
            }
        }
        catch (Exception e)
        {
        }
        String bodyText = "";
        if (this.config.encodeResponse)
        {
            try
            {
                bodyText = StringUtil.encodeBase64String(responseData);
            }
            catch (IllegalArgumentException e)
            {
            }
        }
        else
        {
            bodyText = StringUtil.bytesToUtf8String(responseData);
        }
        if (!bodyText.trim().equals(""))
        {
            lineNum += 2;
            // Turns bare LF into CRLF before counting lines, so the count matches the separator
            // split.
            String normalized = StringUtil.replaceRegex(bodyText, "(?<!\\r)\\n", "\r\n");
            int splitCount = StringUtil.split(normalized, this.config.lineSeparator).length;
            if (metaBuffer.length() > 0)
            {
                metaBuffer.append(" | ");
            }
            int endLine = lineNum + splitCount - 1;
            metaBuffer.append("ResponseLines=").append(lineNum).append(",").append(endLine);
            bodyBuffer.append(normalized.trim())
                .append(this.config.lineSeparator);
            appendLineEnd(this.config, bodyBuffer);
            return endLine;
        }
        if (metaBuffer.length() > 0)
        {
            metaBuffer.append(" | ");
        }
        metaBuffer.append("ResponseLines=-1,-1");
        return lineNum;
    }

    // Looks up a stored response file with the same SHA-1 digest, caching digests of scanned files.
    private String findStoredResponse(byte[] responseData)
        throws Exception
    {
        byte[] digest = StringUtil.digest("SHA-1", responseData);
        String digestKey = StringUtil.encodeBase64String(digest);
        synchronized (hashToPath)
        {
            if (hashToPath.containsKey(digestKey))
            {
                return hashToPath.get(digestKey);
            }
        }
        InputStream input = null;
        for (String filePath : StringUtil.listFilePaths(this.config.reportFile, "*.txt"))
        {
            try
            {
                input = new FileInputStream(filePath);
                byte[] fileDigest = StringUtil.digest("SHA-1", input);
                synchronized (hashToPath)
                {
                    hashToPath.put(StringUtil.encodeBase64String(fileDigest), filePath);
                }
                if (StringUtil.arraysEqual(fileDigest, digest))
                {
                    return filePath;
                }
            }
            finally
            {
                if (input != null)
                {
                    input.close();
                    input = null;
                }
            }
        }
        return null;
    }

    private void saveResponse(String path, byte[] data)
        throws Exception
    {
        OutputStream output = null;
        try
        {
            output = new FileOutputStream(path, false);
            output.write(data, 0, data.length);
        }
        finally
        {
            if (output != null)
            {
                output.close();
            }
        }
    }

    private static void appendLineEnd(HttpTestOptions config, StringBuilder sb)
    {
        sb.append(config.lineSeparator);
    }
}
