package SelveVik;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Domain parameters of a prime-field elliptic curve y^2 = x^3 + ax + b (mod p): the prime, a, b,
 * the generator and its order, as unsigned big-endian bytes. fromOid knows the named curves of
 * SEC 2 (secp256r1, secp384r1, secp521r1 from the platform; secp160k1, secp192k1, secp224k1,
 * secp256k1) and RFC 5639 (brainpoolP256r1, brainpoolP384r1, brainpoolP512r1).
 */
class EcCurve
{
	public byte[] prime;
	public byte[] coefficientA;
	public byte[] coefficientB;
	public byte[] generatorX;
	public byte[] generatorY;
	public byte[] order;
	public int cofactor = 1;
	public byte[] seed;

	public EcCurve(byte[] prime, byte[] coefficientA, byte[] coefficientB, byte[] generatorX, byte[] generatorY,
			byte[] order, byte[] seed)
	{
		this.prime = prime;
		this.coefficientA = coefficientA;
		this.coefficientB = coefficientB;
		this.generatorX = generatorX;
		this.generatorY = generatorY;
		this.order = order;
		this.seed = seed;
	}

	private static EcCurve fromHex(String p, String a, String b, String gx, String gy, String n)
	{
		return new EcCurve(hex(p), hex(a), hex(b), hex(gx), hex(gy), hex(n), null);
	}

	private static byte[] hex(String value)
	{
		return new BigInteger(value, 16).toByteArray();
	}

	/** The named curve with this OID, or null when the curve is not known. */
	public static EcCurve fromOid(String oid)
	{
		if (oid == null)
			return null;
		switch (oid)
		{
			case "1.2.840.10045.3.1.7":
				return fromPlatform("secp256r1");
			case "1.3.132.0.34":
				return fromPlatform("secp384r1");
			case "1.3.132.0.35":
				return fromPlatform("secp521r1");
			case "1.3.132.0.9": // secp160k1
				return fromHex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFAC73", "0", "7",
						"3B4C382CE37AA192A4019E763036F4F5DD4D7EBB", "938CF935318FDCED6BC28286531733C3F03C4FEE",
						"0100000000000000000001B8FA16DFAB9ACA16B6B3");
			case "1.3.132.0.31": // secp192k1
				return fromHex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFEE37", "0", "3",
						"DB4FF10EC057E9AE26B07D0280B7F4341DA5D1B1EAE06C7D", "9B2F2F6D9C5628A7844163D015BE86344082AA88D95E2F9D",
						"FFFFFFFFFFFFFFFFFFFFFFFE26F2FC170F69466A74DEFD8D");
			case "1.3.132.0.32": // secp224k1
				return fromHex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFE56D", "0", "5",
						"A1455B334DF099DF30FC28A169A467E9E47075A90F7E650EB6B7A45C",
						"7E089FED7FBA344282CAFBD6F7E319F7C0B0BD59E2CA4BDB556D61A5",
						"010000000000000000000000000001DCE8D2EC6184CAF0A971769FB1F7");
			case "1.3.132.0.10": // secp256k1
				return fromHex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", "0", "7",
						"79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798",
						"483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8",
						"FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141");
			case "1.3.36.3.3.2.8.1.1.7": // brainpoolP256r1
				return fromHex("A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377",
						"7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9",
						"26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6",
						"8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262",
						"547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997",
						"A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7");
			case "1.3.36.3.3.2.8.1.1.11": // brainpoolP384r1
				return fromHex("8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC53",
						"7BC382C63D8C150C3C72080ACE05AFA0C2BEA28E4FB22787139165EFBA91F90F8AA5814A503AD4EB04A8C7DD22CE2826",
						"04A8C7DD22CE28268B39B55416F0447C2FB77DE107DCD2A62E880EA53EEB62D57CB4390295DBC9943AB78696FA504C11",
						"1D1C64F068CF45FFA2A63A81B7C13F6B8847A3E77EF14FE3DB7FCAFE0CBD10E8E826E03436D646AAEF87B2E247D4AF1E",
						"8ABE1D7520F9C2A45CB1EB8E95CFD55262B70B29FEEC5864E19C054FF99129280E4646217791811142820341263C5315",
						"8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3AB6AF6B7FC3103B883202E9046565");
			case "1.3.36.3.3.2.8.1.1.13": // brainpoolP512r1
				return fromHex("AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F3",
						"7830A3318B603B89E2327145AC234CC594CBDD8D3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CA",
						"3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CADC083E67984050B75EBAE5DD2809BD638016F723",
						"81AEE4BDD82ED9645A21322E9C4C6A9385ED9F70B5D916C1B43B62EEF4D0098EFF3B1F78E2D0D48D50D1687B93B97D5F7C6D5047406A5E688B352209BCB9F822",
						"7DDE385D566332ECC0EABFA9CF7822FDF209F70024A57B1AA000C55B881F8111B2DCDE494A5F485E5BCA4BD88A2763AED1CA2B2FA8F0540678CD1E0F3AD80892",
						"AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330870553E5C414CA92619418661197FAC10471DB1D381085DDADDB58796829CA90069");
			default:
				return null;
		}
	}

	// The NIST curves come from the platform's own tables.
	private static EcCurve fromPlatform(String name)
	{
		try
		{
			AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
			params.init(new ECGenParameterSpec(name));
			ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
			ECField field = spec.getCurve().getField();
			EcCurve curve = new EcCurve(((ECFieldFp) field).getP().toByteArray(),
					spec.getCurve().getA().toByteArray(), spec.getCurve().getB().toByteArray(),
					spec.getGenerator().getAffineX().toByteArray(), spec.getGenerator().getAffineY().toByteArray(),
					spec.getOrder().toByteArray(), spec.getCurve().getSeed());
			curve.cofactor = spec.getCofactor();
			return curve;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static final String[] KNOWN_OIDS = {
		"1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35", "1.3.132.0.9", "1.3.132.0.31", "1.3.132.0.32",
		"1.3.132.0.10", "1.3.36.3.3.2.8.1.1.7", "1.3.36.3.3.2.8.1.1.11", "1.3.36.3.3.2.8.1.1.13"
	};

	/** The OID of the named curve with these parameters, or null when none matches. */
	public String getOid()
	{
		for (String oid : KNOWN_OIDS)
		{
			EcCurve known = fromOid(oid);
			if (known != null && same(prime, known.prime) && same(coefficientA, known.coefficientA)
					&& same(coefficientB, known.coefficientB) && same(generatorX, known.generatorX)
					&& same(generatorY, known.generatorY) && same(order, known.order))
				return oid;
		}
		return null;
	}

	private static boolean same(byte[] a, byte[] b)
	{
		if (a == null || b == null)
			return a == b;
		return new BigInteger(1, a).equals(new BigInteger(1, b));
	}
}
