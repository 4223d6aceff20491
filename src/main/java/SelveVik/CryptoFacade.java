package SelveVik;

// The crypto engine facade, CipherEngine, under the name the packet, TLS and SSH classes use.
public class CryptoFacade extends CipherEngine {
}
