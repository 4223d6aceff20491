package SelveVik;

class CmsRecipientInfo {

	public CmsKeyTransRecipientInfo sequence = null;
	public CmsKeyAgreeRecipientInfo context161 = null;
	public CmsKekRecipientInfo context162 = null;
	public CmsPasswordRecipientInfo context163 = null;
	public CmsOtherRecipientInfo context164 = null;

	public void decode(AsnParser b) {

		// Decodes at most one element per call, chosen by its tag; an unknown tag leaves every
		// field null and consumes nothing.
		if (!b.hasMoreChildren()) {
			return;
		}
		int tag = b.getTag();
		if (tag == 0x30) {
			sequence = new CmsKeyTransRecipientInfo();
			sequence.readFrom(b);
		} else if (tag == 0xa1) {
			context161 = new CmsKeyAgreeRecipientInfo();
			context161.parse(b, 0xa1);
		} else if (tag == 0xa2) {
			context162 = new CmsKekRecipientInfo();
			context162.readFrom(b, 0xa2);
		} else if (tag == 0xa3) {
			context163 = new CmsPasswordRecipientInfo();
			context163.readFrom(b, 0xa3);
		} else if (tag == 0xa4) {
			context164 = new CmsOtherRecipientInfo();
			context164.readFrom(b, 0xa4);
		}
	}
}
