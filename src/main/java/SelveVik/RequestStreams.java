/*
 * Casts the request to a servlet HttpServletRequest and returns its body stream; any other type
 * fails with ClassCastException.
 */
package SelveVik;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;

class RequestStreams {
    static public InputStream getRequestStream(Object request) throws IOException {
        HttpServletRequest sr = (HttpServletRequest)request;
        
        return sr.getInputStream();
    }
}
