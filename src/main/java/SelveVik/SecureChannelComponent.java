package SelveVik;

/** The type SslConfigHelper knows a TLS-enabled component by; no class of this tree implements it yet. */
public interface SecureChannelComponent extends SslComponentSettings {
}
