package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** The DER writer and reader that the certificate, CMS and OCSP code builds on (X.690). */
class AsnDerTest {

	@Test
	void oidArcsOf128AndAboveTakeSeveralBytes() {
		DerWriter w = new DerWriter();
		w.writeOid("1.2.840.113549.1.1.1");
		assertEquals("06092a864886f70d010101", HexFormat.of().formatHex(w.getEncoded()));
		assertEquals("1.2.840.113549.1.1.1", new AsnParser(w.getEncoded()).readOid());
	}

	@Test
	void nestedLengthsRoundTrip() {
		byte[] big = new byte[200];
		big[199] = 7;
		DerWriter w = new DerWriter();
		w.beginSequence();
		w.writeBoolean(true);
		w.writeNull();
		w.writeOctetString(big);
		w.endSequence();
		byte[] der = w.getEncoded();
		// 3 + 2 + 3 + 200 content bytes: the outer length needs the long form
		assertEquals("3081d00101ff05000481c8", HexFormat.of().formatHex(der, 0, 11));
		assertEquals(211, der.length);

		AsnParser r = new AsnParser(der);
		r.beginSequence();
		assertTrue(r.readBoolean());
		r.readNull();
		assertArrayEquals(big, r.readOctets());
		assertFalse(r.hasMoreChildren());
		r.endSequence();
	}

	@Test
	void oidUnderArcTwoWithSecondArcOf40AndAbove() {
		// 2.999.3: the first value 2*40+999 = 1079 is two bytes, 88 37
		byte[] der = HexFormat.of().parseHex("0603883703");
		ObjectIdentifier oid = new ObjectIdentifier();
		oid.decode(der);
		assertEquals("2.999.3", oid.oid);
		assertEquals("2.999.3", new AsnParser(der).readOid());
	}

	@Test
	void ldapExtensibleFilterWithDnAndNoMatchingRule() {
		// (cn:dn:=Smith): extensibleMatch [9] with type cn, value Smith and dnAttributes TRUE
		BerBuffer f = new LdapFilterParser("(cn:dn:=Smith)".getBytes(), 0).getFilter();
		assertEquals("a90e8202636e8305536d6974688401ff", HexFormat.of().formatHex(f.toByteArray()));
	}

	@Test
	void rsaKeyWithAThirdPrimeRoundTrips() {
		// writeTo tags the optional OtherPrimeInfos field [0] (a0)
		RsaKeySequence key = new RsaKeySequence();
		key.paddingField.children.add(new ChainedCodec());
		RsaKeySequence read = new RsaKeySequence();
		read.decode(key.encode());
		assertEquals(1, read.paddingField.children.size());
	}
}
