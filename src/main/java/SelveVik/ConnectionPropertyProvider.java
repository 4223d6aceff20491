/*
 * Exposes the properties of one connection as named script items. Lookups return the value wrapped
 * in a one-element Vector, or null when it is absent. Writes are accepted only for names starting
 * with an underscore, and names() lists the connection's property names plus connectionobject.
 * Three names are computed rather than read as properties: _hashcode, connectionobject and
 * _defaultlocation.
 */
package SelveVik;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class ConnectionPropertyProvider implements ScriptItemProvider {
    CacheConnectionBase connection;

    public ConnectionPropertyProvider(CacheConnectionBase theConnection) {
        connection = theConnection;
    }

    @Override
    public Vector resolve(String name) {
        String thisValue;

        // _hashcode must match exactly, while connectionobject matches in any case.
        if ( name.equals("_hashcode") ) {
            thisValue = connection.getHashCodeText();
        } else if ( name.equalsIgnoreCase("connectionobject") ) {
            thisValue = connection.getConnectionObjectText();
        } else {
            // _defaultlocation uses the connection's Location property,
            // or else the parent directory of the connection's source path.
            if ( name.equals("_defaultlocation") ) {
                String connectionDefault = connection.getProperty("Location");
                if ( (connectionDefault != null) && (connectionDefault.length() > 0) ) {
                    // file: URIs are converted to plain file paths.
                    if ( connectionDefault.startsWith("file://") ) {
                        thisValue = StringUtil.toCanonicalPath(connectionDefault);
                    } else {
                        thisValue = connectionDefault;
                    }
                } else {
                    try {
                        // For example a source path /data/app/db.cfg gives /data/app; a path with
                        // no parent gives null, and so a null result.
                        thisValue = (new File(connection.getLocationPath())).getParent();
                    } catch (Exception e) {
                        thisValue = connectionDefault;
                    }
                }
            } else {
                thisValue = connection.getProperty(name);
            }
        }

        if ( null == thisValue ) {
            return( null );
        }

        Vector retRows = new Vector();
        retRows.add(thisValue);
        return (retRows);
    }

    @Override
    public String resolve(String name, String value) {
        // _timeout is stored and echoed back; _hashcode, or a name without a leading underscore,
        // sets nothing and returns null.
        if ( name.startsWith("_") && !name.equals("_hashcode") ) {
            connection.setConnectionProperty(name, (Object) value);
            return( value );
        }

        return( null );
    }

    @Override
    public String[] names() {
        List properties = connection.listPropertyNames();
        properties.add("connectionobject");
        return( (String[]) properties.toArray(new String[properties.size()]) );
    }

    @Override
    public String describe() {
        return( "_connection" );
    }
}
