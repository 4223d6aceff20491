/*
 * Registers this node as the request's status listener for the duration of a parse, then clears
 * the listener once parsing ends.
 */
package SelveVik;

public class AcceptingNode extends ParserBase
    implements StatusReporter
{
    @Override
    protected void beforeParse(HttpRequest request)
    {
        request.setListener(this);
    }

    @Override
    protected void afterParse(HttpRequest request)
    {
        request.setListener((StatusReporter) null);
    }
}
