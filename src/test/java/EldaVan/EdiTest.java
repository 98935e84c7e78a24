/*
 * Tests an EDI translator that converts X12, EDIFACT and HL7 text to XML, and back through toEdi
 * with input format 0. Each helper writes the input to a temp file, applies "Name=value" settings
 * through config, translates, and reads the output data. Round trips check that XML written back
 * gives the original text. Listener proxies let a test act during translate, such as loading a
 * schema once the transaction pair is reported or reading field values.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdiTest {
	/**
	 * JUnit gives each test a fresh directory, and each helper call overwrites its fixed file name
	 * there.
	 */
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
		// Without a UNA the EDIFACT default separators apply: ' ends a segment, + separates
		// elements and : separates components.
		String body = "UNB+UNOA:1+SENDER+RECEIVER+240101:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+220+PO1+9'UNT+3+1'UNZ+1+1'";
		String xml = toXml(body, 2);
		// Delimiters lists the segment terminator, the element separator, the component separator,
		// the repetition character and the release character, in that order.
		assertTrue(xml.contains("<Interchange Delimiters=\"'+:*?\""));
		assertTrue(xml.contains("<TX-D96A-ORDERS type=\"TransactionSet\">"));
		assertTrue(xml.contains("<BGM02>PO1</BGM02>"));
		// Under "UNA|*.# !" the segment terminator is !, the element separator *, the component
		// separator | and the release character #, so PO#*1 reads as the data PO*1.
		String una = toXml("UNA|*.# !" + body.replace('+', '*').replace('\'', '!').replace(':', '|').replace("PO1", "PO#*1"), 2);
		assertTrue(una.contains("<Interchange Delimiters=\"!*| #\""));
		assertTrue(una.contains("<TX-D96A-ORDERS type=\"TransactionSet\">"));
		assertTrue(una.contains("<UNH02-1>ORDERS</UNH02-1>"));
		assertTrue(una.contains("<BGM02>PO*1</BGM02>"));
		// With default separators and a line break after each terminator, "P?:O?*1" reads as
		// P:O*1, since ? releases the character after it.
		assertTrue(toXml("UNA:+.? '\r\n" + body.replace("'", "'\r\n").replace("PO1", "P?:O?*1"), 2).contains("<BGM02>P:O*1</BGM02>"));
		// back to EDIFACT: a separator in data released again, the UNA written with IncludeUNA
		String released = "UNA:+.? '" + body.replace("PO1", "PO?+1");
		xml = toXml(released, 2);
		// The 9-character UNA is written back only with IncludeUNA=true; without it the output
		// starts after it, hence substring(9).
		assertEquals(released, toEdi(xml, 2, "IncludeUNA=true"));
		assertEquals(released.substring(9), toEdi(xml, 2));
		// a released '?' or segment terminator at the end of a segment
		String ends = released.replace("+9'", "+9??'").replace("UNT+3+1'", "FTX+AAI+++O?''UNT+4+1'");
		assertEquals(ends, toEdi(toXml(ends, 2), 2, "IncludeUNA=true"));
	}

	@Test
	void repeatedElementKept() throws Exception {
		// Setting the ISA repetition field to ^ with version 00403 splits "gift^rush" into two
		// REF02 elements.
		String x12 = X12Test.X12.replace("*U*00401*", "*^*00403*").replace("N1*ST*A&B", "REF*ZZ*gift^rush");
		assertTrue(toXml(x12, 3).contains("<REF01>ZZ</REF01>\r\n          <REF02>gift</REF02>\r\n          <REF02>rush</REF02>"));
		X12Parser p = X12Test.parser(new ArrayList<>());
		p.parse(x12);
		// The plain X12 parser's PrintXML output keeps the repeated value as one attribute.
		assertTrue(p.config("PrintXML").contains("<Segment tag=\"REF\" REF01=\"ZZ\" REF02=\"gift^rush\"/>"));
	}

	@Test
	void hl7BatchToXml() throws Exception {
		// The string stops at "ADT^A0" so each message appends its own last digit: A01 for the
		// first, A08 for the second.
		String msh = "MSH|^~\\&|APP|FAC|RAPP|RFAC|20240101120000||ADT^A0";
		// FHS and BHS open the file and the batch, BTS and FTS close them, and every segment ends
		// with \r.
		String hl7 = "FHS|^~\\&|APP|FAC|RAPP|RFAC|20240101120000||||F1\rBHS|^~\\&|APP|FAC|RAPP|RFAC|20240101120000||||B1\r"
			+ msh + "1|MSG1|P|2.5\rPID|1||123^^^H~456||DOE^JOHN\r" + msh + "8|MSG2|P|2.5\rPID|1||789\rBTS|2\rFTS|1\r";
		String xml = toXml(hl7, 6);
		assertTrue(xml.contains("<MSH01>^~\\&amp;</MSH01>"));
		// The ~ in PID03 gives a second PID03 element after the first one's components.
		assertTrue(xml.contains("<PID03-4>H</PID03-4>\r\n          </PID03>\r\n          <PID03>456</PID03>"));
		// Each MSH starts a new TransactionSet within the same batch group.
		assertTrue(xml.contains("</TX-2.5-ADT>\r\n    </TransactionSet>\r\n    <TransactionSet>\r\n      <TX-2.5-ADT type=\"TransactionSet\">"));
		assertTrue(xml.contains("<PID03>789</PID03>"));
		// The batch trailer closes the group's Meta, and the file trailer goes into the
		// interchange-level Meta after it.
		assertTrue(xml.contains("<BTS01>2</BTS01>\r\n    </Meta>\r\n  </FunctionalGroup>\r\n  <Meta>\r\n    <FTS01>1</FTS01>"));
		assertEquals(hl7, toEdi(xml, 6));
		assertFalse(toXml(hl7, 6, "IncludeEmptyElements=false").contains("<PID02"));
	}

	@Test
	void hl7MessagesWithoutBatchHeaderToXmlAndBack() throws Exception {
		String msh = "MSH|^~\\&|A|B|C|D|20250302141500||ADT^A0";
		// Without FHS and BHS, the messages sit directly under the root element with no
		// FunctionalGroup.
		String hl7 = msh + "1|M1|P|2.5\rPID|1||789||DOE\r" + msh + "8|M2|P|2.5\rPID|1||790||ROE\r";
		String xml = toXml(hl7, 6);
		assertTrue(xml.contains("xmlns=\"http://www.edi-vendor.example\">\r\n  <TransactionSet>\r\n    <TX-2.5-ADT type=\"TransactionSet\">\r\n      <Meta>"));
		assertTrue(xml.contains("<PID05>DOE</PID05>") && xml.contains("<MSH09>M2</MSH09>") && !xml.contains("FunctionalGroup"));
		assertEquals(hl7, toEdi(xml, 6));
	}

	@Test
	void hl7EscapeSequencesReadAndWritten() throws Exception {
		// The standard HL7 escapes \T\, \F\, \S\, \E\ and \R\ stand for &, |, ^, \ and ~; \H\ is
		// not resolved and stays as written.
		String hl7 = "MSH|^~\\&|A||||||ADT^A01|M1|P|2.5\rPID|1||44120||STONE \\T\\ SONS^ARLO\rOBX|1|ST|||a\\F\\b\\S\\c\\E\\d\\R\\e\\H\\f\\E\\\r";
		String xml = toXml(hl7, 6);
		assertTrue(xml.contains("<PID05-1>STONE &amp; SONS</PID05-1>") && xml.contains("<OBX05>a|b^c\\d~e\\H\\f\\</OBX05>"));
		assertEquals(hl7, toEdi(xml, 6));
		// Separators typed into XML data are escaped again on output, so | ^ ~ become \F\, \S\ and
		// \R\.
		assertTrue(toEdi(xml.replace("STONE &amp; SONS", "STONE &amp; SONS|X^Y~Z"), 6).contains("|STONE \\T\\ SONS\\F\\X\\S\\Y\\R\\Z^ARLO\r"));
		// GetFieldValue splits sub-components at the separator, not at a \T\ in the value
		List<String> fields = new ArrayList<>();
		// A one-element array lets the listener lambda reach the translator, which is assigned
		// only after the proxy is built.
		EdiTranslator[] t = new EdiTranslator[1];
		t[0] = new EdiTranslator(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EdiTranslatorListener.class },
			(proxy, method, args) -> method.getName().equals("onFieldEventB") && fields.add(t[0].config("GetFieldValue[4,0,0,1]")) ? null : null), null);
		t[0].setInputFormat(6);
		// The & added after SONS makes X a sub-component of PID05-1, behind a value that also
		// holds the \T\ escape.
		t[0].setInputFile(Files.write(dir.resolve("sub.hl7"), hl7.replace("SONS^", "SONS&X^").getBytes("US-ASCII")).toString());
		t[0].translate();
		assertEquals("[X, null]", fields.toString());
	}

	@Test
	void isaRepetitionSeparatorOf00501PassesBasicCharacterCheck() throws Exception {
		// Version 00501 with ^ as the repetition separator. Line breaks are removed so the output
		// can equal the input exactly.
		String x12 = X12Test.X12.replace("*U*00401*", "*^*00501*").replace("\r\n", "");
		assertEquals(x12, toEdi(toXml(x12, 3), 3, "CharacterValidationEnabled=true", "X12CharacterSet=Basic"));
	}

	@Test
	void hl7CharacterSetOfMsh18Checked() throws Exception {
		// The %s fills MSH18, the message character set field, counting MSH-1 as the | after MSH.
		String hl7 = "FHS|^~\\&|A||||||||F1\rBHS|^~\\&|A||||||||B1\rMSH|^~\\&|A||||||ADT^A01|M1|P|2.5||||||%s\rPID|1||789||DOE\rBTS|1\rFTS|1\r";
		// The XML character reference &#214; puts the non-ASCII Ö into the data so the character
		// check has something to examine.
		String xml = toXml(String.format(hl7, "NO SUCH SET"), 6).replace("DOE", "D&#214;E");
		EdiException e = assertThrows(EdiException.class, () -> toEdi(xml, 6, "CharacterValidationEnabled=true"));
		assertEquals("1110 Unknown character set 'NO SUCH SET'.", e.getCode() + " " + e.getMessage());
		// With a known character set and UTF-8 output encoding, the Ö is written as is.
		assertTrue(toEdi(xml.replace("NO SUCH SET", "UNICODE UTF-8"), 6, "CharacterValidationEnabled=true", "Encoding=UTF-8")
			.contains("|UNICODE UTF-8\rPID|1||789||D\u00d6E\r"));
	}

	@Test
	void hl7SegmentDelimiterSetEndsHeaderAndSegments() throws Exception {
		// Segments here end with \n instead of \r, and the SegmentDelimiter setting lets the
		// header and every segment be split there.
		String xml = toXml("FHS|^~\\&|A||||||||F1\nBHS|^~\\&|A||||||||B1\nMSH|^~\\&|A||||||ADT^A01|M1|P|2.5\nPID|1||789\nBTS|1\nFTS|1\n",
			6, "SegmentDelimiter=\n");
		assertTrue(xml.contains("<TX-2.5-ADT type=\"TransactionSet\">") && xml.contains("<PID03>789</PID03>") && xml.contains("<FTS01>1</FTS01>"));
	}

	/**
	 * SE*11 counts the segments from ST through SE: ST, BIG, two N1/N3 pairs, IT1, PID, IT1, TDS
	 * and SE.
	 */
	static final String INVOICE = X12Test.ISA + "GS*IN*SENDER*RECEIVER*20240101*1200*1*X*004010~ST*810*0001~BIG*20240101*INV1~"
		+ "N1*ST*Acme~N3*1 Main St~N1*BT*Beta~N3*2 Side St~IT1*1*2*EA*3.5~PID*F****Widget~IT1*2*1*EA*4~TDS*1100~SE*11*0001~GE*1*1~IEA*1*000000001~";

	@Test
	void segmentGroupsRecognised() throws Exception {
		// Only with RecognizeSegmentGroups do repeated N1 and IT1 starts open loops. PID stays
		// inside IT1Loop at IT1's level.
		String xml = toXml(INVOICE, 3, "RecognizeSegmentGroups=true");
		assertTrue(xml.contains("</BIG>\r\n        <N1Loop type=\"Loop\">\r\n          <N1 type=\"Segment\">"));
		assertTrue(xml.contains("</N3>\r\n        </N1Loop>\r\n        <N1Loop type=\"Loop\">"));
		assertTrue(xml.contains("</PID>\r\n        </IT1Loop>\r\n        <IT1Loop type=\"Loop\">"));
		assertTrue(xml.contains("</IT1>\r\n        </IT1Loop>\r\n        <TDS type=\"Segment\">"));
		assertFalse(toXml(INVOICE, 3).contains("Loop"));
	}

	@Test
	void renamingRuleApplied() throws Exception {
		// Rules are separated by \n or \r\n. The first rule for N1 wins, so Other is never used,
		// and an empty new name drops N102.
		String xml = toXml(INVOICE, 3, "RenamingRulesData=N1=Party\nN1=Other\r\nN102=\nBIG02=InvoiceNumber");
		assertTrue(xml.contains("<Party type=\"Segment\">\r\n          <N101>ST</N101>\r\n        </Party>"));
		assertTrue(xml.contains("<InvoiceNumber>INV1</InvoiceNumber>"));
		assertFalse(xml.contains("Other") || xml.contains("N102"));
	}

	@Test
	void invoiceWithSchemaGivesLoops() throws Exception {
		String schema = Paths.get("src/test/resources/edi/810.schema").toString();
		List<String> asked = new ArrayList<>();
		EdiTranslator[] t = new EdiTranslator[1];
		t[0] = new EdiTranslator(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EdiTranslatorListener.class },
			(proxy, method, args) -> {
				// onPair reports the transaction set and version, "810 00401", and the schema is
				// loaded inside that callback before the segments are read.
				if (method.getName().equals("onPair")) {
					asked.add(args[0] + " " + args[1]);
					t[0].loadSchema(schema);
				}
				return null;
			}), null);
		t[0].setInputFile(Files.write(dir.resolve("inv.x12"), INVOICE.getBytes("US-ASCII")).toString());
		t[0].translate();
		String xml = t[0].getOutputData();
		assertEquals(Arrays.asList("810 00401"), asked);
		assertTrue(xml.contains("</BIG>\r\n        <N1Loop type=\"Loop\">\r\n          <N1 type=\"Segment\">"));
		assertTrue(xml.contains("</N3>\r\n        </N1Loop>\r\n        <N1Loop type=\"Loop\">"));
		// With the schema, PID gets a nested PIDLoop inside IT1Loop, unlike the schema-less
		// grouping above.
		assertTrue(xml.contains("</IT1>\r\n          <PIDLoop type=\"Loop\">\r\n            <PID type=\"Segment\">"));
		assertTrue(xml.contains("</PIDLoop>\r\n        </IT1Loop>\r\n        <IT1Loop type=\"Loop\">"));
		assertTrue(xml.contains("</IT1>\r\n        </IT1Loop>\r\n        <TDS type=\"Segment\">"));
		// The error message names the failing line by its number and text.
		EdiException e = assertThrows(EdiException.class, () -> t[0].getSchemaCache().load(Files.write(dir.resolve("bad.schema"),
			"TRANSACTION 810 00401\n  ELEMENT ST01 1 3 3\n".getBytes()).toString()));
		assertEquals("Invalid schema file line 2: ELEMENT ST01 1 3 3", e.getMessage());
	}

	@Test
	void generatedXmlEdiAndTranslatedXmlGiveEdiBack() throws Exception {
		EdiTranslator t = new EdiTranslator(null, null);
		t.loadSchema("src/test/resources/edi/810.schema");
		// AlwaysOutputFunctionalGroup makes the XML generated from the schema include the GS/GE
		// group.
		t.config("AlwaysOutputFunctionalGroup=true");
		String edi = toEdi(t.config("GenerateXMLEDI"), 3);
		assertTrue(edi.startsWith("ISA*xx*xxxxxxxxxx*xx*xxxxxxxxxx*xx*xxxxxxxxxxxxxxx*xx*xxxxxxxxxxxxxxx*xxxxxx*xxxx*x*00401*xxxxxxxxx*x*x*x~"
			+ "GS*xx*xxXXXXXXXXXXXXX*xxXXXXXXXXXXXXX*xxxxxxxx*xxxxXXXX*xXXXXXXXX*xX*004010~ST*810*0001~BIG*xxxxxxxx*xXXXXXXXXXXXXXXXXXXXXX~N1*xxX*"));
		assertTrue(edi.endsWith("~TDS*xXXXXXXXXXXXXXX~SE*8*0001~GE*1*xXXXXXXXX~IEA*1*xxxxxxxxx~"));
		String xml = toXml(INVOICE, 3);
		assertEquals(INVOICE.replace("\r\n", ""), toEdi(xml, 3));
		// a space as the fifth Delimiters character: no release character
		assertEquals(INVOICE.replace("\r\n", ""), toEdi(xml.replace("Delimiters=\"~*>\"", "Delimiters=\"~*>  \""), 3));
		// empty elements and components left out of the XML keep the places of those after them
		String sparse = INVOICE.replace("\r\n", "").replace("TDS*1100", "TDS*1100**A>>C");
		assertEquals(sparse, toEdi(toXml(sparse, 3, "IncludeEmptyElements=false"), 3));
		// A truncated ISA fails with code 303.
		assertEquals(303, assertThrows(EdiException.class, () -> toEdi("ISA*00~", 3)).getCode());
		// without a Meta, the headers come from IXMetaXML and GSMetaXML
		t.config("GenerateXMLEDIIncludeMeta=false");
		// The second Meta, found after the first </Meta>, is the GS header. The +7 keeps the 7
		// characters of "</Meta>".
		int gs = xml.indexOf("<Meta>", xml.indexOf("</Meta>"));
		edi = toEdi(t.config("GenerateXMLEDI"), 3, "IXMetaXML=" + xml.substring(xml.indexOf("<Meta>"), xml.indexOf("</Meta>") + 7),
			"GSMetaXML=" + xml.substring(gs, xml.indexOf("</Meta>", gs) + 7));
		assertTrue(edi.startsWith(INVOICE.substring(0, INVOICE.indexOf("ST*")).replace("\r\n", "") + "ST*810*0001~BIG*xxxxxxxx*"), edi);
		assertTrue(edi.endsWith("~GE*1*1~IEA*1*000000001~"), edi);
	}

	@Test
	void generatedEdifactXmlEdiHasEnvelopeAndGivesEdiBack() throws Exception {
		EdiTranslator t = new EdiTranslator(null, null);
		t.setInputType(1);
		t.loadSchema(Files.write(dir.resolve("orders.schema"), ("TRANSACTION ORDERS D96A\n  SEGMENT UNH\n    ELEMENT UNH1 3 0 14\n"
			+ "    COMPOSITE UNH2\n      ELEMENT UNH2.1 3 0 6\n      ELEMENT UNH2.2 3 0 3\n      ELEMENT UNH2.3 3 0 3\n  SEGMENT BGM\n    ELEMENT BGM1 3 1 3\n")
			.getBytes()).toString());
		String edi = toEdi(t.config("GenerateXMLEDI"), 2);
		assertTrue(edi.startsWith("UNB+xxxx:x+XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX:XXXX:XXXXXXXXXXXXXX+"), edi);
		// UNT+3 counts UNH, BGM and UNT.
		assertTrue(edi.endsWith("+X'UNH+1+ORDERS:D:96A'BGM+xXX'UNT+3+1'UNZ+1+XXXXXXXXXXXXXX'"), edi);
	}

	@Test
	void x12ToJsonAndBack() throws Exception {
		// Converts the X12 to format 1 and back, expecting the original without line breaks.
		assertEquals(INVOICE.replace("\r\n", ""), translate(translate(INVOICE, 3, 1), 1, 3));
	}

	/** Translates XML to EDI of an output format, after the settings given. */
	String toEdi(String xml, int outputFormat, String... settings) throws Exception {
		return translate(xml, 0, outputFormat, settings);
	}

	/** Translates text of an input format to an output format, after the settings given. */
	String translate(String text, int inputFormat, int outputFormat, String... settings) throws Exception {
		EdiTranslator t = new EdiTranslator(null, null);
		t.setInputFormat(inputFormat);
		t.setOutputFormat(outputFormat);
		for (String s : settings)
			t.config(s);
		// Every input is written as UTF-8 to the same file name, including non-XML text.
		t.setInputFile(Files.write(dir.resolve("in.xml"), text.getBytes("UTF-8")).toString());
		t.translate();
		return t.getOutputData();
	}
}
