/*
 * Parses X12 interchanges with an X12Parser whose event sink is a dynamic proxy, so tests compare
 * exact event sequences. The proxy records each call as the method name followed by its arguments.
 * The parser also builds a tree that PrintXML renders and validateXPath queries, and config
 * strings change settings or convert a file. EdiTranslator turns a file into XML, and
 * DxsSegmentRules reads and checks an alternative header.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X12Test {
	/**
	 * The fixed-width ISA header sets the delimiters: '*' separates elements, '>' components and
	 * '~' ends segments. The "\r\n" after '~' checks that line breaks between segments are
	 * tolerated.
	 */
	static final String ISA = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240101*1200*U*00401*000000001*0*P*>~\r\n";
	/**
	 * N1 holds '&', which checks the escaping in the XML output.
	 */
	static final String X12 = ISA + "GS*PO*SENDER*RECEIVER*20240101*1200*1*X*004010~ST*850*0001~BEG*00*SA*PO1**20240101~"
		+ "N1*ST*A&B~SE*4*0001~GE*1*1~IEA*1*000000001~";

	static X12Parser parser(List<String> events) {
		X12EventSink sink = (X12EventSink) Proxy.newProxyInstance(X12Test.class.getClassLoader(), new Class<?>[] { X12EventSink.class },
			(proxy, method, args) -> events.add(method.getName() + Arrays.toString(args)));
		return new X12Parser(sink, null);
	}

	@Test
	void parsesInterchangeIntoEventsAndTree() {
		List<String> events = new ArrayList<>();
		X12Parser p = parser(events);
		p.parse(X12);
		// Error 1005 reports the missing schema for set 850, but parsing goes on and the later
		// segments still raise events.
		assertEquals(Arrays.asList("fireSegmentEvent[ISA, 000000001, ISA]", "fireSegmentEndEvent[GS, 1, ISA/GS]",
			"fireGroupEvent[ST, 0001, 850, ISA/GS/ST]", "fireMessage[850, ]", "reportError[1005, Could not find schema for transaction set 850]",
			"fireGroupEndEvent[BEG, BEG*00*SA*PO1**20240101, BEG, ISA/GS/ST/BEG]", "fireGroupEndEvent[N1, N1*ST*A&B, N1, ISA/GS/ST/N1]",
			"fireElementEvent[SE, 0001, 4, ISA/GS/ST/SE]", "fireElementEndEvent[GE, 1, 1, ISA/GS/GE]",
			"fireTransactionEvent[IEA, 000000001, ISA/IEA]"), events);
		assertTrue(p.config("PrintXML").contains("    <TransactionSet tag=\"ST\">\r\n      <Segment tag=\"BEG\" BEG01=\"00\""));
		assertTrue(p.config("PrintXML").contains("<Segment tag=\"N1\" N101=\"ST\" N102=\"A&amp;B\"/>"));
		// validateXPath returns normally when a matching node exists and otherwise throws
		// ApiException with code 1012.
		p.validateXPath("/ISA/GS/ST/N1[@N101='ST']");
		// an empty value, and blanks around '='
		p.validateXPath("/ISA/GS/ST/BEG[@BEG04='']");
		p.validateXPath("/ISA/GS/ST/BEG[BEG04='']");
		p.validateXPath("/ISA/GS/ST/BEG[@BEG02 = 'SA']");
		// BEG02 holds "SA", so an empty match fails. PO1 appears only as a value inside BEG, not
		// as a segment.
		assertEquals(1012, assertThrows(ApiException.class, () -> p.validateXPath("/ISA/GS/ST/BEG[@BEG02='']")).getCode());
		assertEquals(1012, assertThrows(ApiException.class, () -> p.validateXPath("/ISA/GS/ST/PO1")).getCode());
	}

	@Test
	void delimitersChangeOnlyInsideAnInterchange() {
		X12Parser p = parser(new ArrayList<>());
		// Outside an interchange, changing a delimiter fails with 1100, and validateXPath with no
		// tree fails with 1013.
		assertEquals(1100, assertThrows(ApiException.class, () -> p.config("ElementDelimiter=+")).getCode());
		assertEquals(1013, assertThrows(ApiException.class, () -> p.validateXPath("/ISA")).getCode());
	}

	@Test
	void translatesX12ToXml(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("po.x12");
		Files.write(file, X12.getBytes("US-ASCII"));
		EdiTranslator t = new EdiTranslator(null, null);
		t.setInputFile(file.toString());
		t.translate();
		String xml = t.getOutputData();
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"us-ascii\"?>\r\n<Interchange Delimiters=\"~*>\" xmlns=\"http://www.edi-vendor.example\">"));
		assertTrue(xml.contains("<ISA13>000000001</ISA13>\r\n    <ISA14>0</ISA14>\r\n    <ISA15>P</ISA15>\r\n    <ISA16>&gt;</ISA16>"));
		assertTrue(xml.contains("<TX-00401-850 type=\"TransactionSet\">\r\n        <Meta>\r\n          <ST01>850</ST01>"));
		assertTrue(xml.contains("<N1 type=\"Segment\">\r\n          <N101>ST</N101>\r\n          <N102>A&amp;B</N102>"));
		assertTrue(xml.endsWith("<IEA02>000000001</IEA02>\r\n  </Meta>\r\n</Interchange>"));
		// The ConvertToXML config command must produce the same XML as EdiTranslator.
		assertEquals(xml, parser(new ArrayList<>()).config("ConvertToXML=" + file));
	}

	@Test
	void openTransactionAndShortHeaderFail(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("open.x12");
		// The input is cut just before SE, which leaves the ST set open.
		Files.write(file, X12.substring(0, X12.indexOf("SE*")).getBytes("US-ASCII"));
		EdiTranslator t = new EdiTranslator(null, null);
		t.setInputFile(file.toString());
		EdiException e = assertThrows(EdiException.class, t::translate);
		assertEquals("Invalid input: Document contains an open transaction set.", e.getMessage());
		// The ISA fields here are shorter than the fixed widths, and parsing fails with 1102.
		assertEquals(1102, assertThrows(ApiException.class, () -> parser(new ArrayList<>()).parse("ISA*00*0*00*0*ZZ*S*ZZ*R*240101*1200*U*00401*1*0*P*>~")).getCode());
	}

	@Test
	void dxsHeaderGivesVersionAndIsChecked() {
		DxsSegmentRules dxs = new DxsSegmentRules();
		EdiSegment header = dxs.parseInterchangeHeader(null, "DXS*1234567890*DX*004010UCS*1*9876543210*P~");
		// The version is the first five characters of the third element, "004010UCS".
		assertEquals("00401", dxs.getVersion());
		assertEquals("1", dxs.getInterchangeControlNumber(header));
		dxs.checkInterchangeHeader(header);
		EdiSegment wrong = dxs.parseInterchangeHeader(null, "DXS*1234567890*XX*004010UCS*1*9876543210*P~");
		// Only the second element differs from the accepted header, and the check fails with 1106.
		assertEquals(1106, assertThrows(ApiException.class, () -> dxs.checkInterchangeHeader(wrong)).getCode());
	}

	@Test
	void dxsTrailerGivesItsControlNumber() {
		List<String> events = new ArrayList<>();
		X12Parser p = parser(events);
		// With input type 7 the parser reads the DXS header. The last event is the DXE trailer,
		// carrying control number 5.
		p.setInputType(7);
		p.parse("DXS*1234567890*DX*004010UCS*5*9876543210*P~ST*894*0001~G82*D*1234~SE*3*0001~DXE*5*1~");
		assertEquals("fireTransactionEvent[DXE, 5, DXS/DXE]", events.get(events.size() - 1));
	}
}
