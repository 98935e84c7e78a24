package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdiTest {
	@TempDir
	Path dir;

	/** Translates EDI text of an input format to XML, after the settings given. */
	String toXml(String edi, int inputFormat, String... settings) throws Exception {
		Path file = Files.write(dir.resolve("in.edi"), edi.getBytes("US-ASCII"));
		EdiTranslator t = new EdiTranslator(null, null);
		t.setInputFormat(inputFormat);
		for (String s : settings)
			t.config(s);
		t.setInputFile(file.toString());
		t.translate();
		return t.getOutputData();
	}

	@Test
	void edifactWithAndWithoutUnaToXml() throws Exception {
		String body = "UNB+UNOA:1+SENDER+RECEIVER+240101:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+220+PO1+9'UNT+3+1'UNZ+1+1'";
		String xml = toXml(body, 2);
		assertTrue(xml.contains("<Interchange Delimiters=\"'+:*\""));
		assertTrue(xml.contains("<TX-D96A-ORDERS type=\"TransactionSet\">"));
		assertTrue(xml.contains("<BGM02>PO1</BGM02>"));
		String una = toXml("UNA|*.# !" + body.replace('+', '*').replace('\'', '!').replace(':', '|').replace("PO1", "PO#*1"), 2);
		assertTrue(una.contains("<Interchange Delimiters=\"!*|\""));
		assertTrue(una.contains("<TX-D96A-ORDERS type=\"TransactionSet\">"));
		assertTrue(una.contains("<UNH02-1>ORDERS</UNH02-1>"));
		assertTrue(una.contains("<BGM02>PO*1</BGM02>"));
	}

	@Test
	void repeatedElementKept() throws Exception {
		String x12 = X12Test.X12.replace("*U*00401*", "*^*00403*").replace("N1*ST*A&B", "REF*ZZ*gift^rush");
		assertTrue(toXml(x12, 3).contains("<REF01>ZZ</REF01>\r\n          <REF02>gift</REF02>\r\n          <REF02>rush</REF02>"));
		X12Parser p = X12Test.parser(new ArrayList<>());
		p.parse(x12);
		assertTrue(p.config("PrintXML").contains("<Segment tag=\"REF\" REF01=\"ZZ\" REF02=\"gift^rush\"/>"));
	}

	@Test
	void hl7BatchToXml() throws Exception {
		String msh = "MSH|^~\\&|APP|FAC|RAPP|RFAC|20240101120000||ADT^A0";
		String xml = toXml("FHS|^~\\&|APP|FAC|RAPP|RFAC|20240101120000||||F1\rBHS|^~\\&|APP|FAC|RAPP|RFAC|20240101120000||||B1\r"
			+ msh + "1|MSG1|P|2.5\rPID|1||123^^^H~456||DOE^JOHN\r" + msh + "8|MSG2|P|2.5\rPID|1||789\rBTS|2\rFTS|1\r", 6);
		assertTrue(xml.contains("<MSH01>^~\\&amp;</MSH01>"));
		assertTrue(xml.contains("<PID03-4>H</PID03-4>\r\n          </PID03>\r\n          <PID03>456</PID03>"));
		assertTrue(xml.contains("</TX-2.5-ADT>\r\n    </TransactionSet>\r\n    <TransactionSet>\r\n      <TX-2.5-ADT type=\"TransactionSet\">"));
		assertTrue(xml.contains("<PID03>789</PID03>"));
		assertTrue(xml.contains("<BTS01>2</BTS01>\r\n    </Meta>\r\n  </FunctionalGroup>\r\n  <Meta>\r\n    <FTS01>1</FTS01>"));
	}
}
