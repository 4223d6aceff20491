package SelveVik;

// The OpenPGP packet base, PgpPacket, under the name its packet and subpacket classes use.
class BasePacket extends PgpPacket {
}
