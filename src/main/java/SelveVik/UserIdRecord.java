/*
 * Collects one user ID: a UserIdPacket named keyPacket, a primary SignaturePacket named userId,
 * extra certification signatures and a state code. setUserId keeps the newest signature as userId
 * and turns an older incoming one into a certification. The getters and write methods read the
 * signature, or fall back to zero or default bytes when it is empty. verifySignature checks userId
 * against a public key and records the result in state, and clone copies every packet body into a
 * new record.
 */
package SelveVik;

import java.util.Vector;

class UserIdRecord extends BaseObject
		implements Cloneable {

	private UserIdPacket keyPacket = new UserIdPacket();

	/**
	 * Set to 1 by construction and by setKeyPacket, to the caller's value by setUserId, and to 2
	 * or 4 by verifySignature.
	 */
	private int state;

	private SignaturePacket userId = new SignaturePacket();

	/**
	 * Each addCertification adds one packet here, one state byte to prefSymAlgs and one empty
	 * string to prefHashAlgs, so the three stay in step.
	 */
	private Vector certifications = new Vector();

	private PacketBuffer prefSymAlgs = new PacketBuffer();

	private StringList prefHashAlgs = new StringList();

	private PacketBuffer prefCompressAlgs = new PacketBuffer();

	public UserIdRecord() {
		state = 1;
		userId.reset();
	}

	public void setKeyPacket(UserIdPacket keyPacket) {
		this.keyPacket.setBody(keyPacket.getBody(),
				keyPacket.getBodyLength());
		// Changing the key packet resets state to 1, so an earlier verification no longer counts.
		state = 1;
	}

	public UserIdPacket getKeyPacket() {
		return keyPacket;
	}

	public String getName() {
		return keyPacket.getDescription();
	}

	public int getCertificationCount() {
		// As with getKeyFlags and getFeatures, an empty signature gives 0.
		return (PgpPacketUtil.isEmptyPacket(userId) ? 0
				: userId.getKeyExpirationTime());
	}

	public void writePrefSymAlgs(PacketBuffer v) {
		if (!PgpPacketUtil.isEmptyPacket(userId)) {
			// Each write method appends to v: encoded fields of the signature when one is present,
			// otherwise fixed default bytes.
			userId.encodeKeyMaterial(v);
		} else {
			v.append(PgpUtils.getDefaultPrime());
		}
	}

	public void writePrefHashAlgs(PacketBuffer v) {
		if (!PgpPacketUtil.isEmptyPacket(userId)) {
			userId.encodeKeyFlags(v);
		} else {
			v.append(PgpUtils.getSaltBytes());
		}
	}

	public void writeFeatures(PacketBuffer v) {
		if (!PgpPacketUtil.isEmptyPacket(userId)) {
			userId.encodePreferredAlgorithms(v);
		} else {
			v.append(PgpConstants.DEFAULT_FEATURES, 4);
		}
	}

	public void writePrefCompressAlgs(PacketBuffer v) {
		if (!PgpPacketUtil.isEmptyPacket(userId)) {
			userId.encodeExpiration(v);
		} else {
			v.append(PgpUtils.getDefaultSeed());
		}
	}

	public int getKeyFlags() {
		return (PgpPacketUtil.isEmptyPacket(userId) ? 0
				: userId.getKeyFlags());
	}

	public int getFeatures() {
		return (PgpPacketUtil.isEmptyPacket(userId) ? 0
				: userId.getFeatures());
	}

	public boolean isPrimaryUserId() {
		return (!PgpPacketUtil.isEmptyPacket(userId) && userId
				.hasSignatureExpiration());
	}

	public void setUserId(SignaturePacket userId, int state) {
		// The stored signature stays when it is non-empty and strictly newer, and the incoming one
		// then becomes a certification with the given state. Example: with a stored creation time
		// of 200, an incoming 100 adds a certification, while an incoming 200 or 300 replaces the
		// body and adopts the state.
		if (!PgpPacketUtil.isEmptyPacket(this.userId) && isNewerThan(userId)) {
			addCertification(userId, state);
			return;
		}
		this.state = state;
		this.userId
				.setBody(userId.getBody(),
						userId.getBodyLength());
	}

	public void addCertification(SignaturePacket certification, int sigState) {
		SignaturePacket o = new SignaturePacket();
		o.setBody(certification.getBody(),
				certification.getBodyLength());
		certifications.add(o);
		// Only the low eight bits of sigState are kept.
		prefSymAlgs.append((byte) (sigState & 0xff));
		prefHashAlgs.add("");
	}

	public boolean supersedes(UserIdRecord u) {
		return isNewerThan(u.userId);
	}

	public boolean isNewerThan(SignaturePacket otherUid) {
		// Creation times decide only when both signatures are non-empty; equal times give false.
		if (PgpPacketUtil.isEmptyPacket(userId))
			return false;
		if (PgpPacketUtil.isEmptyPacket(otherUid))
			return true;
		if (userId.getCreationTime() > otherUid.getCreationTime())
			return true;

		return false;
	}

	public void collectPackets(Vector pos) {
		// Output order is the signature, if present, followed by the certifications in insertion
		// order.
		if (!PgpPacketUtil.isEmptyPacket(userId))
			pos.add(userId);
		for (int i = 0; i < certifications.size(); i++)
			pos.add((PgpPacket) certifications.get(i));
	}

	public void verifySignature(PublicKeyPacket pk) {
		// States 2 and 4 end the check here, so a record is verified at most once until its state
		// changes.
		if (state == 2 || state == 4)
			return;
		if (PgpPacketUtil.isEmptyPacket(userId)) {
			state = 4;
			return;
		}
		// A failed check throws ProviderException with code 119 and leaves state as it was.
		if (!userId.verify(pk, keyPacket))
			throw new ProviderException(
					119,
					"UserId signature is not valid.");
		state = 2;
	}

	@Override
	public Object clone()
			throws CloneNotSupportedException {
		UserIdRecord dup = new UserIdRecord();
		// setKeyPacket sets state to 1, so it has to run before setUserId, the call that can carry
		// this record's state across.
		dup.setKeyPacket(keyPacket);
		dup.setUserId(userId, state);
		for (int i = 0; i < certifications.size(); i++) {
			SignaturePacket s = new SignaturePacket();
			SignaturePacket v = (SignaturePacket) certifications
					.get(i);
			s.setBody(v
					.getBody(), v
					.getBodyLength());
			dup.certifications.add(s);
		}
		// The per-certification buffers are copied along with the packets so that they stay in
		// step.
		dup.prefSymAlgs.assign(prefSymAlgs.getBytes(),
				prefSymAlgs.length());
		for (int i = 0; i < prefHashAlgs.size(); i++)
			dup.prefHashAlgs.add(prefHashAlgs.get(i));
		dup.prefCompressAlgs.assign(prefCompressAlgs.getBytes(),
				prefCompressAlgs.length());
		return dup;
	}
}
