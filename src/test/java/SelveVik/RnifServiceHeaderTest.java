package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * MessageSettings reads an RNIF 2.0 service header (action message replying to another, with one
 * attachment in the Manifest); a header without a required field is refused.
 */
class RnifServiceHeaderTest {

	private static final String MC = "<MessageControl><ActionControl><ActionIdentity>"
			+ "<GlobalBusinessActionCode>Purchase Order Confirmation Action</GlobalBusinessActionCode></ActionIdentity>"
			+ "<isAuthorizationRequired><AffirmationIndicator>No</AffirmationIndicator></isAuthorizationRequired>"
			+ "<isNonRepudiationOfReceiptRequired><AffirmationIndicator>Yes</AffirmationIndicator></isNonRepudiationOfReceiptRequired>"
			+ "<isNonRepudiationRequired><AffirmationIndicator>Yes</AffirmationIndicator></isNonRepudiationRequired></ActionControl>"
			+ "<fromRole><GlobalPartnerRoleClassificationCode>Seller</GlobalPartnerRoleClassificationCode></fromRole>"
			+ "<fromService><GlobalBusinessServiceCode>Seller Service</GlobalBusinessServiceCode></fromService>"
			+ "<inReplyTo><ActionControl><ActionIdentity><GlobalBusinessActionCode>Purchase Order Request Action</GlobalBusinessActionCode>"
			+ "</ActionIdentity><messageTrackingID><InstanceIdentifier>TRK-0815</InstanceIdentifier></messageTrackingID></ActionControl></inReplyTo>"
			+ "<Manifest><Attachment><description><FreeFormText>Drawing</FreeFormText></description>"
			+ "<GlobalMimeTypeQualifierCode>application/pdf</GlobalMimeTypeQualifierCode>"
			+ "<UniversalResourceIdentifier>drawing-1</UniversalResourceIdentifier></Attachment>"
			+ "<numberOfAttachments><CountableAmount>1</CountableAmount></numberOfAttachments></Manifest>"
			+ "<toRole><GlobalPartnerRoleClassificationCode>Buyer</GlobalPartnerRoleClassificationCode></toRole>"
			+ "<toService><GlobalBusinessServiceCode>Buyer Service</GlobalBusinessServiceCode></toService></MessageControl>";

	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ServiceHeader><ProcessControl>"
			+ "<ActivityControl><BusinessActivityIdentifier>Request Purchase Order</BusinessActivityIdentifier>" + MC
			+ "</ActivityControl><GlobalUsageCode>Test</GlobalUsageCode>"
			+ "<pipCode><GlobalProcessIndicatorCode>3A4</GlobalProcessIndicatorCode></pipCode>"
			+ "<pipInstanceId><InstanceIdentifier>PIP-4711</InstanceIdentifier></pipInstanceId>"
			+ "<pipVersion><VersionIdentifier>V02.02</VersionIdentifier></pipVersion></ProcessControl></ServiceHeader>";

	@Test
	void readsServiceHeader() {
		MessageSettings settings = new MessageSettings(new Object());
		settings.setFormatPath(HEADER);

		assertEquals("Request Purchase Order", settings.getEncodingName());
		assertEquals("Purchase Order Confirmation Action", settings.getContentType());
		assertEquals("Seller", settings.getCharset());
		assertEquals("Seller Service", settings.getCharsetName());
		assertEquals("Purchase Order Request Action", settings.getSignatureName());
		assertEquals("TRK-0815", settings.getSignerName());
		assertEquals(1, settings.getHeaders().size());
		assertArrayEquals(new String[] { "Drawing", "application/pdf", "drawing-1" }, (String[]) settings.getHeaders().get(0));

		ProtocolException missing = assertThrows(ProtocolException.class,
				() -> settings.setFormatPath(HEADER.replace("<fromRole><GlobalPartnerRoleClassificationCode>Seller</GlobalPartnerRoleClassificationCode></fromRole>", "")));
		assertEquals(3007, missing.getErrorCode());
	}
}
