/*
 * Bridges a DavClient to an optional ReportSink. The constructor creates the client with this
 * adapter as its listener and applies default settings while initializing is true. Each listener
 * callback then forwards its arguments unchanged to the matching ReportSink method. sendData,
 * sendTriple and execute pass a certificate store or a setting lookup to the client, and rethrow
 * ProtocolException as CryptoRuntimeException. config, loadServerCertFile and setServerCert are
 * other names for those three.
 */
package SelveVik;

public class SshScpAdapter implements DavClientListener {
    private DavClient shell = null;
    private ReportSink listener = null;

    public SshScpAdapter() {
        this(null);
    }

    public SshScpAdapter(ReportSink listener) {
        this(listener, null);
    }

    public SshScpAdapter(ReportSink listener, Object owner) {
        this.listener = listener;
        try {
            // With no owner given, the adapter itself is passed as the owner as well as the
            // listener.
            this.shell = new DavClient(this, owner == null ? this : owner);
            // initializing stays true while the defaults below are applied and is cleared
            // afterwards. A ProtocolException from any setting skips the remaining ones, and the
            // constructor still finishes.
            this.shell.initializing = true;

            this.shell.onStatus(false);
            this.shell.setAcceptHeader("");
            this.shell.setAuthorizationValue("");
            this.shell.setAuthScheme(0);
            this.shell.handleRedirect(0);
            this.shell.setFollowRedirects(0);
            this.shell.setLocalFile("");
            this.shell.prepareRequest("");
            this.shell.findProxyHost("");
            this.shell.setTimeout(0);
            this.shell.onCancel("");
            this.shell.onWarning("write");
            this.shell.setPassword("");
            this.shell.setPropertyCount(0);
            // Every setting here is an empty string or zero, except the idle timeout of 60 and the
            // "write" value passed to onWarning.
            this.shell.setIdleTimeout(60);
            this.shell.setUser("");
        } catch (ProtocolException e) {
        }
        this.shell.initializing = false;
    }

    public void sendData(String p) {
        try {
            // The single path builds a one-argument CertStoreConfig; the failure is rethrown
            // unchecked, so callers need no throws clause.
            this.shell.setCertStore(new CertStoreConfig(p));
        } catch (ProtocolException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    public void sendTriple(int i, String d, String e, String f) {
        try {
            // The store type and the three strings are passed to CertStoreConfig in the same order
            // they are received.
            this.shell.setCertStore(new CertStoreConfig(i, d, e, f));
        } catch (ProtocolException ex) {
            throw new CryptoRuntimeException(ex);
        }
    }

    public String execute(String key) {
        try {
            // The setting is looked up by name on the client, and its text is returned as the
            // client reports it.
            return this.shell.getConfigValueByName(key);
        } catch (ProtocolException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    @Override
    public void writeIdentifier(int no, String id) {
        // Every callback from here on follows the same rule: without a listener the event is
        // dropped, and with one it is forwarded under the matching report name.
        if (this.listener != null) {
            this.listener.reportCode(no, id);
        }
    }

    @Override
    public void writeFieldEntry(String k, int l, String s) {
        if (this.listener != null) {
            this.listener.reportNumbered(k, l, s);
        }
    }

    @Override
    public void writeRecordHeader(String p, String f, String o, long s, String x, String e) {
        if (this.listener != null) {
            // The file entry's six values, including the long size, reach reportFileEntry in the
            // same order.
            this.listener.reportFileEntry(p, f, o, s, x, e);
        }
    }

    @Override
    public void writeTypedValue(int p, String s) {
        if (this.listener != null) {
            this.listener.reportCodeB(p, s);
        }
    }

    @Override
    public void writeCount(int s) {
        if (this.listener != null) {
            this.listener.reportCount(s);
        }
    }

    @Override
    public void writeStatus(int p, String s) {
        if (this.listener != null) {
            this.listener.reportCodeC(p, s);
        }
    }

    @Override
    public void writeKeyValue(String p, String s) {
        if (this.listener != null) {
            this.listener.reportPair(p, s);
        }
    }

    @Override
    public void writeLabeledValue(int p, String s, String d) {
        if (this.listener != null) {
            this.listener.reportTriple(p, s, d);
        }
    }

    @Override
    public void writeFlags(String p, boolean[] f) {
        if (this.listener != null) {
            this.listener.reportFlags(p, f);
        }
    }

    @Override
    public void writeNameRef(String l, String r) {
        if (this.listener != null) {
            this.listener.reportAlias(l, r);
        }
    }

    @Override
    public void writeColumnDefinition(String n, String s, String e, String b, String m, boolean p) {
        if (this.listener != null) {
            this.listener.reportDetails(n, s, e, b, m, p);
        }
    }

    @Override
    public void onServerCertificate(byte[] v, String d, String l, String e, boolean[] f) {
        if (this.listener != null) {
            // The certificate bytes and the flag array are handed to reportBlob as the same array
            // references, not copies.
            this.listener.reportBlob(v, d, l, e, f);
        }
    }

    @Override
    public void onTlsStatus(String data) {
        if (this.listener != null) {
            this.listener.reportText(data);
        }
    }

    @Override
    public void writeMarker(int s) {
        if (this.listener != null) {
            this.listener.reportIndex(s);
        }
    }

    @Override
    public void writeIndexEntry(String p, int s, String k) {
        if (this.listener != null) {
            this.listener.reportNamedIndex(p, s, k);
        }
    }

    @Override
    public void writeBlock(int p, long a, int s, byte[] v) {
        if (this.listener != null) {
            // The block's position, long offset, size and bytes are forwarded to reportRaw as they
            // are.
            this.listener.reportRaw(p, a, s, v);
        }
    }

    // The names SslConfigHelper calls.
    public String config(String setting) { return execute(setting); }
    /**
     * This does the same as sendData, including the rethrow.
     */
    public void loadServerCertFile(String path) { sendData(path); }
    /**
     * This does the same as sendTriple, and the argument names show the order it expects.
     */
    public void setServerCert(int storeType, String store, String password, String subject) { sendTriple(storeType, store, password, subject); }
}
