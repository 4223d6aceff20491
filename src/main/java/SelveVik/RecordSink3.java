/*
 * Listener extending ProxyEventListener with write callbacks for entries, strings, pairs, headers,
 * spans, details, codes, flags, stats, indexes and method flags. Implementers receive each piece
 * as header, data or result lines, together with codes, lengths and timings.
 */
package SelveVik;

public interface RecordSink3 extends ProxyEventListener
{
    public void writeEntry(String hdrLine, int dataLen, String dataLine);

    public void writeString(String hdrLine, String dataLine);

    public void writePair(String valLine, String resultLine, String uuid);

    public void writeHeader(String valLine, String typeLine, String semaphoreLine);

    public void writeSpan(String bodyLine, String resultLine, String dataLine, String protocol, String type, long timeout);

    /**
     * writeDetail takes the data length as a String, while writeEntry and writeFlag take it as an
     * int.
     */
    public void writeDetail(String action, long delayMs, String logLine, String detailText,
        String detailData, String dataLength, String status, String errorMsg, String hdrLine);

    public void writeCode(int errorCode, String errorMsg);

    public void writeFlag(int dataLen);

    public void writeStat(int errorCode, long startTime, int persistent, String errorMsg);

    public void writeIndex(int flow);

    public void writeFlags(String methodLine, boolean[] authenticate);
}
