/*
 * Casts an untyped request object to HttpServletRequest and returns its body input stream; any
 * other object type raises ClassCastException.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

class ServletRequestStreams
{
    public static InputStream getRequestInputStream(Object request) throws IOException
    {
        return ((HttpServletRequest)request).getInputStream();
    }
}
