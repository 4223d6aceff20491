package SelveVik;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * X12 to XML through EdiTranslator, without schemas: the envelope goes to Meta elements, each
 * segment keeps its parsed elements, and a composite element lists its components by position.
 * (parseValidationLevel sets the input file and describeSchemas returns the output, under the
 * names the first commit gives them.)
 */
class EdiTranslatorTest {

	@TempDir
	Path dir;

	@Test
	void x12PurchaseOrderToXml() throws Exception {
		Path input = dir.resolve("po.x12");
		Files.writeString(input, "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *210101*1253*U*00401*000000001*0*T*>~"
				+ "GS*PO*SENDER*RECEIVER*20210101*1253*1*X*004010~ST*850*0001~BEG*00*SA*PO123**20210101~REF*ZZ*A>B~"
				+ "SE*4*0001~GE*1*1~IEA*1*000000001~");
		EdiTranslator translator = new EdiTranslator(null, new Object());
		translator.parseValidationLevel(input.toString());
		translator.translate();
		String xml = translator.describeSchemas().replace("\r", "");

		assertTrue(xml.contains("<ISA06 desc=\"Interchange Sender ID\">SENDER         </ISA06>"), xml);
		assertTrue(xml.contains("<GS08 desc=\"Version / Release / Industry Identifier Code\">004010</GS08>"), xml);
		assertTrue(xml.contains("<BEG03>PO123</BEG03>\n<BEG04/>\n<BEG05>20210101</BEG05>"), xml);
		assertTrue(xml.contains("<REF02 type=\"Composite\">\n<REF02.1>A</REF02.1>\n<REF02.2>B</REF02.2>\n</REF02>"), xml);
		assertTrue(xml.contains("<IEA02>000000001</IEA02>"), xml);
	}

	@Test
	void tradacomsReleasedApostropheStaysInTheValue() throws Exception {
		// '?' releases the segment terminator: "O?'NEIL" is one value, not the end of STX
		Path input = dir.resolve("order.tra");
		Files.writeString(input, "STX=ANA:1+5000000000000:SENDER O?'NEIL+5010000000000:RECEIVER+240101:1200+REF1'BAT=1'"
				+ "MHD=1+ORDHDR:9'TYP=0430+NEW-ORDERS'MTR=3'EOB=1'END=1'");
		EdiTranslator translator = new EdiTranslator(null, new Object());
		translator.setStandard(3);
		translator.parseValidationLevel(input.toString());
		translator.translate();
		String xml = translator.describeSchemas().replace("\r", "");

		assertTrue(xml.contains("<STX02.2 desc=\"Sender Name\">SENDER O&apos;NEIL</STX02.2>"), xml);
		assertTrue(xml.contains("<STX05 desc=\"Sender&apos;s Transmission Reference\">REF1</STX05>"), xml);
	}
}
