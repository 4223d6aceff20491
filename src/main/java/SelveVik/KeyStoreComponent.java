package SelveVik;

/** The type SslConfigHelper knows a component by; no class of this tree implements it yet. */
public interface KeyStoreComponent extends ComponentSettings {
}
