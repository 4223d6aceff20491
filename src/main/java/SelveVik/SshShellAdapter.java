/*
 * Wraps a ProcessStreamHandler set up with SSH defaults. It relays each SshShellListener event it
 * receives to an optional inner listener of the same interface. The constructor registers this
 * adapter with the handler and applies defaults while initializing is true. getConfigValue reads a
 * setting by name and rethrows ProtocolException as CryptoRuntimeException.
 */
package SelveVik;

public class SshShellAdapter implements SshShellListener {
    private ProcessStreamHandler shell = null;
    private SshShellListener listener = null;

    public SshShellAdapter() {
        this(null);
    }

    public SshShellAdapter(SshShellListener listener) {
        this(listener, null);
    }

    public SshShellAdapter(SshShellListener listener, Object connector) {
        this.listener = listener;
        try {
            // With no connector given, the adapter itself is passed in its place.
            this.shell = new ProcessStreamHandler(this, connector == null ? this : connector);
            // Defaults are applied only while initializing is true. A ProtocolException from any
            // of them skips the rest, and the flag is still cleared afterwards.
            this.shell.initializing = true;

            this.shell.onStatus(false);
            this.shell.setLocalPort(0);
            this.shell.setAuthenticationMode(2);
            // Host, password and username start as empty strings, with port 22 and a timeout of
            // 60.
            this.shell.setCompressionAlgorithms("none,zlib");
            this.shell.setEncryptionAlgorithms(
                    "aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
            ((SshTransport) this.shell).setHost("");
            this.shell.setPassword("");
            ((SshTransport) this.shell).setPort(22);
            this.shell.setUsername("");
            this.shell.setTimeout(60);
        } catch (ProtocolException e) {
        }
        this.shell.initializing = false;
    }

    public String getConfigValue(String key) {
        try {
            return this.shell.getConfigValueByName(key);
        } catch (ProtocolException e) {
            // Wrapping the exception in an unchecked one keeps getConfigValue free of a throws
            // clause.
            throw new CryptoRuntimeException(e);
        }
    }

    @Override
    public void notifyStatus(int i, String d) {
        // This and every callback after it forward only when an inner listener was supplied;
        // otherwise the event is dropped.
        if (this.listener != null) {
            this.listener.notifyStatus(i, d);
        }
    }

    @Override
    public void notifyWarning(int i, String d) {
        if (this.listener != null) {
            this.listener.notifyWarning(i, d);
        }
    }

    @Override
    public void notifyError(int i, String d) {
        if (this.listener != null) {
            this.listener.notifyError(i, d);
        }
    }

    @Override
    public void notifyDetail(int i, String d, String e) {
        if (this.listener != null) {
            this.listener.notifyDetail(i, d, e);
        }
    }

    @Override
    public void sendArgs(String[] row) {
        if (this.listener != null) {
            this.listener.sendArgs(row);
        }
    }

    @Override
    public void sendRecord(String n, String d, String bl, String[] infos, boolean isPk) {
        if (this.listener != null) {
            this.listener.sendRecord(n, d, bl, infos, isPk);
        }
    }

    @Override
    public void sendBlob(byte[] blob, String p, String al, String as, String an, String qn, boolean[] flags) {
        // All seven arguments, including the byte array and flag array, are passed through
        // unchanged.
        if (this.listener != null) {
            this.listener.sendBlob(blob, p, al, as, an, qn, flags);
        }
    }

    @Override
    public void sendText(String data) {
        if (this.listener != null) {
            this.listener.sendText(data);
        }
    }

    @Override
    public void sendBytes(byte[] r) {
        if (this.listener != null) {
            this.listener.sendBytes(r);
        }
    }

    @Override
    public void sendChunk(byte[] r) {
        // Chunks are forwarded to sendChunk, which is kept separate from sendBytes above, so the
        // inner listener can tell the two apart.
        if (this.listener != null) {
            this.listener.sendChunk(r);
        }
    }
}
