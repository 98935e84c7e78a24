/*
 * Listens to an EdiParser it creates and turns its structure callbacks into event-sink calls,
 * optionally building a PathNode tree. Each interchange, group and transaction start or end
 * updates a bit in controlFlags, moves cursorNode within the tree rooted at documentRoot and asks
 * the dialect for a control number. It then forwards the event to extendedListener and afterwards
 * to the X12EventSink. Loop and data-segment callbacks extend the tree under cursorNode. Named
 * properties are read and written through handleProperty, and the finished tree can be searched
 * with XPath-like paths or printed as indented XML.
 */
package EldaVan;

import java.io.InputStream;
import java.util.Vector;

public class X12Parser extends EdiProcessor implements EdiParserListener  {
	private String encoding;
	private int validationLevel;

	private long characterCount;

	/**
	 * Bit 1 is set while inside an interchange, 2 inside a group and 4 inside a transaction; each
	 * start callback sets its bit and the matching end clears it. Bit 1 also gates the delimiter
	 * setters.
	 */
	private int controlFlags;
	private boolean resolveXPathOnSet;
	private boolean interchangeOpen;

	private String outputPrefix;
	private String outputSuffix;

	/**
	 * Last path accepted by selectXPath, or the node's resolved path when resolveXPathOnSet is
	 * true.
	 */
	private String currentXPath;
	/**
	 * Drives the callbacks below and holds the validation switches; allowShortIsa and isaDelimiter
	 * are also kept in this class so resetInterchange can apply them again after settings.reset().
	 */
	private EdiParser settings;
	private EdiSegment currentGroup;

	private PathNode documentRoot; // overall xml tree
	/**
	 * Base for relative paths in findNode; only selectXPath moves it, and resetInterchange clears
	 * it.
	 */
	private PathNode contextNode;
	private PathNode cursorNode; // current place to insert at

	private NodeFactory nodeFactory = new NodeFactory();

	private boolean useSchemaId;
	private boolean preserveWhitespace;
	private boolean allowShortIsa;
	private String isaDelimiter;

	private boolean changeDelimiterCheck;

	private InputStream inputStream = null;

	private static Vector registry = new Vector();

	private X12EventSink eventListener;

	/**
	 * Optional second listener; the interchange, group and transaction callbacks and onErrorDetail
	 * forward to it first, before the event sink.
	 */
	private EdiParserListener extendedListener = null;

	public X12Parser(Object eventSink, Object apiHandler) {
		super(apiHandler);
		// Any other sink object is ignored, which leaves every fire method a no-op.
		if (eventSink != null && eventSink instanceof X12EventSink)
			this.eventListener = (X12EventSink) eventSink;
		// settings must exist before resetParser runs, because its resetInterchange calls
		// settings.reset(); setInputType then hands the dialect to it.
		settings = new EdiParser(this);
		settings.setListener(this);
		resetParser();
		setInputType(0);
	}

	// internal reset
	private void resetParser() {

		validationLevel = 0; // none by default
		useSchemaId = false;
		preserveWhitespace = false;
		allowShortIsa = false;
		isaDelimiter = "";
		inputStream = null;

		outputPrefix = "";
		outputSuffix = "";

		encoding = "ASCII";

		changeDelimiterCheck = true;

		resetInterchange();
	}

	// reset the per-interchange state

	private void resetInterchange() {
		characterCount = 0;
		interchangeOpen = false;
		controlFlags = 0;
		currentGroup = null;
		contextNode = null;
		documentRoot = null;
		cursorNode = null;
		settings.reset();
		currentXPath = "";

		// Applied after the reset so the values set through setAllowShortIsa and setIsaDelimiter
		// carry over to the next interchange.
		settings.setAllowShortIsa(allowShortIsa);
		settings.setIsaDelimiter(isaDelimiter);
	}

	@Override
	public void setInputType(int type) {
		super.setInputType(type);
		AbstractDialect dialect = getDialect();
		// Only dialect id 2 is cast to XmlDialect; its schema-id flag is taken from
		// useSchemaId.
		if (dialect.getDialectId() == 2)
			((XmlDialect) dialect).setUseSchemaId(useSchemaId);
		settings.setDialect(getDialect());
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getValidationLevel() {
		return validationLevel;
	}

	public void setValidationLevel(int validationLevel) {
		this.validationLevel = validationLevel;
		// Values outside 0..3 clamp to 3, e.g. -1 or 7 become 3, and level 3 turns off tree
		// building in isBuildingTree.
		if (this.validationLevel < 0 || this.validationLevel > 3)
			this.validationLevel = 3;
	}

	public void setOutputPrefix(String outputPrefix) {
		this.outputPrefix = outputPrefix;
	}

	private boolean isResolveXPathOnSet() {
		return resolveXPathOnSet;
	}

	public void setResolveXPathOnSet(boolean resolveXPathOnSet) {
		this.resolveXPathOnSet = resolveXPathOnSet;
	}

	// handle XPath stuff

	public String getExtraData() {
		// Reports the parser's live path, not the currentXPath stored by selectXPath.
		return settings.getCurrentXPath();
	}

	public String getSegmentIdxPath() {
		if (settings == null)
			return "";
		else
			return settings.getSegmentIdxPath();
	}

	public void validateXPath(String xpath) throws ApiException {
		// Null, empty or "." keeps the current context and passes. Otherwise a path that selects
		// no node raises 1012, and without a tree selectXPath raises 1013.
		if (xpath == null || xpath.length() == 0 || xpath.equals("."))
			return;
		if (!selectXPath(xpath))
			throw new ApiException(1012, "Invalid XPath.");
	}

	// various ways to obtain xml data

	public String serializeTree() {
		// documentRoot itself is not printed, and its children start at indent level 0. Without a
		// tree, as at validation level 3, the result is empty.
		String result = "";
		if (documentRoot != null) {
			PathNode node = documentRoot.getFirstChild();
			while (node != null) {
				result += serializeNode(node, 0);
				node = node.getNextSibling();
			}
		}
		return result;
	}

	// handle all properties

	@Override
	protected String handleProperty(PropertyRequest req) throws ApiException {

		// A property limited to one direction, such as HasXPath (set only) or PrintXML (get only),
		// falls through to the superclass when used the other way; each handled set returns the
		// empty string at the end.
		if (req.hasName("Encoding"))
			if (req.isGet())
				return getEncoding();
			else
				setEncoding(req.getValue());
		else if (req.hasName("CrossFieldValidationEnabled"))
			if (req.isGet())
				return "" + isCrossFieldValidationEnabled();
			else
				setCrossFieldValidationEnabled(req.getBoolean());
		else if (req.hasName("FieldDatatypeValidationEnabled"))
			if (req.isGet())
				return "" + isFieldDatatypeValidationEnabled();
			else
				setFieldDatatypeValidationEnabled(req.getBoolean());
		else if (req.hasName("ResolveXPathOnSet"))
			if (req.isGet())
				return "" + isResolveXPathOnSet();
			else
				setResolveXPathOnSet(req.getBoolean());
		else if (req.hasName("ElementDelimiter"))
			if (req.isGet())
				return "" + getElementDelimiter();
			else
				setElementDelimiter(parseSingleDelimiter(req ));
		else if (req.hasName("SegmentDelimiter"))
			if (req.isGet())
				return "" + getSegmentDelimiter();
			else
				setSegmentDelimiter(parseSingleDelimiter(req));
		else if (req.hasName("ComponentDelimiter"))
			if (req.isGet())
				return "" + getComponentDelimiter();
			else
				setComponentDelimiter(parseSingleDelimiter(req));
		else if (req.hasName("ChangeDelimiterCheck"))
			if (req.isGet())
				return "" + changeDelimiterCheck;
			else
				changeDelimiterCheck = req.getBoolean();
		else if (req.hasName("ReleaseChar"))
			if (req.isGet())
				return "" + getReleaseChar();
			else
				setReleaseChar(parseSingleDelimiter(req));
		else if (req.hasName("ConvertToXML")) {
			if (req.isGet())
				return "";
			// Setting ConvertToXML translates the given value and returns the output instead of
			// storing anything.
			return convertToXml(req.getValue());
		} else if (req.hasName("HasXPath") && !req.isGet()) {
			return "" + hasXPathNode(req.getValue());
		} else if ((req.hasName("PrintXElements") || req.hasName("PrintXML")) && req.isGet())
			return serializeTree();
		else if (req.hasName("AllowShortISA"))
			if (req.isGet())
				return "" + isAllowShortIsa();
			else
				setAllowShortIsa(req.getBoolean());
		else if (req.hasName("ISADelimiter"))
			if (req.isGet())
				return "" + getIsaDelimiter();
			else
				setIsaDelimiter(req.getValue());
		else if (req.hasName("AllowTrailingSeparator")) {
			if (req.isGet())
				return "" + isAllowTrailingSeparator();
			else
				setAllowTrailingSeparator(req.getBoolean());
		} else if (req.hasName("UseSchemaId")) {
			// useSchemaId is read only in setInputType, so a new value reaches the dialect at the
			// next input-type change.
			if (req.isGet())
				return "" + useSchemaId;
			else
				useSchemaId = req.getBoolean();
		} else if (req.hasName("PreserveWhitespace")) {
			if (req.isGet())
				return "" + preserveWhitespace;
			else
				preserveWhitespace = req.getBoolean();
		} else if(req.hasName("ExtraData") && req.isGet()) {
			return getExtraData();
			
		} else if(req.hasName("SegmentIdxPath") && req.isGet()) {
			return getSegmentIdxPath();
		}
		else
			return super.handleProperty(req);

		return "";
	}

	// now define delimiter read/write

	private char getComponentDelimiter() {
		return getDelimiters().getComponentSeparator();
	}

	private void setComponentDelimiter(char c) {
		// With ChangeDelimiterCheck on, a delimiter may change only while bit 1 is set, that is
		// between onSegmentStart and onSegmentEnd; turning the check off allows changes at any
		// time.
		if (changeDelimiterCheck
				&& (controlFlags & 1) == 0)
			throw new ApiException(1100,
					"Cannot change delimiter before the "
							+ "'StartInterchange' event is fired.");
		getDelimiters().setComponentSeparator(c);
	}

	private char getElementDelimiter() {
		return getDelimiters().getElementSeparator();
	}

	private void setElementDelimiter(char c) {
		// Same interchange-only guard as for the component delimiter.
		if (changeDelimiterCheck
				&& (controlFlags & 1) == 0)
			throw new ApiException(1100,
					"Cannot change delimiter before the "
							+ "'StartInterchange' event is fired.");
		getDelimiters().setElementSeparator(c);
	}

	private char getSegmentDelimiter() {
		return getDelimiters().getSegmentTerminator();
	}

	private void setSegmentDelimiter(char c) {
		if (changeDelimiterCheck
				&& (controlFlags & 1) == 0)
			throw new ApiException(1100,
					"Cannot change delimiter before the "
							+ "'StartInterchange' event is fired.");
		getDelimiters().setSegmentTerminator(c);
	}

	private char getReleaseChar() {
		return getDelimiters().getReleaseCharacter();
	}

	private void setReleaseChar(char c) {
		if (changeDelimiterCheck
				&& (controlFlags & 1) == 0)
			throw new ApiException(1100,
					"Cannot change delimiter before the "
							+ "'StartInterchange' event is fired.");
		getDelimiters().setReleaseCharacter(c);
	}

	public boolean isCrossFieldValidationEnabled() {
		return (settings.isCrossFieldValidation());
	}

	public void setCrossFieldValidationEnabled(boolean enabled) {
		settings.setCrossFieldValidation(enabled);
	}

	private boolean isFieldDatatypeValidationEnabled() {
		return (settings.isFieldDatatypeValidation());
	}

	protected  void setFieldDatatypeValidationEnabled(boolean enabled) {
		settings.setFieldDatatypeValidation(enabled);
	}

	private boolean isAllowTrailingSeparator() {
		return (settings.isAllowTrailingSeparator());
	}

	protected  void setAllowTrailingSeparator(boolean enabled) {
		settings.setAllowTrailingSeparator(enabled);
	}

	private boolean isAllowShortIsa() {
		return (settings.isAllowShortIsa());
	}

	protected void setAllowShortIsa(boolean enabled) {
		// Stored here too so resetInterchange can apply it again.
		allowShortIsa = enabled;
		settings.setAllowShortIsa(enabled);
	}

	private String getIsaDelimiter() {
		return (settings.getIsaDelimiter());
	}

	private void setIsaDelimiter(String delimiter) {
		isaDelimiter = delimiter;
		settings.setIsaDelimiter(delimiter);
	}

	private boolean selectXPath(String xpath) throws ApiException {
		if (xpath == null || xpath.length() == 0 || xpath.equals("."))
			return false;
		// Both path lookups need a tree, which is created at the first interchange start when the
		// validation level is below 3.
		if (documentRoot == null)
			throw new ApiException(1013,
					"DOM tree unavailable (set BuildDOM and reparse).");

		PathNode p = findNode(xpath);

		// On a match the node becomes the context for later relative paths and its attribute
		// segment is reset; a miss leaves the context as it was.
		if (p != null) {
			contextNode = p;
			EdiSegment a = contextNode.getAttributes();
			if (a != null)
				a.reset();
			currentXPath = xpath;
			if (resolveXPathOnSet)
				currentXPath = p.getPath();
		}
		return (p != null);
	}

	private boolean hasXPathNode(String xpath) throws ApiException {
		if (xpath == null || xpath.length() == 0 || xpath.equals("."))
			return false;
		if (documentRoot == null)
			throw new ApiException(1013,
					"DOM tree unavailable (set BuildDOM and reparse).");
		// Same lookup as selectXPath, without moving the context.
		PathNode p = findNode(xpath);
		return (p != null);
	}

	// get xml tree data insertion point depending on desired validation level

	private int getStartChildType() {
		// Levels 0 and 1 give 0 and level 2 gives 1; level 3 never reaches here, since callers run
		// only while isBuildingTree is true.
		switch (getValidationLevel()) {
			case 0:
			case 1:
				return 0;

			case 2:
				return 1;
		}
		return 0;
	}

	private int getNodeChildType() {
		// Here level 0 gives 0 while levels 1 and 2 give 1, so at level 1 interchange nodes get a
		// different child type from group and transaction nodes.
		switch (getValidationLevel()) {
			case 0:
				return 0;
			case 1:
			case 2:
				return 1;
		}
		return 0;
	}

	// tree building query methids

	private boolean isBuildingTree() {
		return getValidationLevel() != 3;
	}

	private void seekInterchangeNode() {
		// Climbs to the nearest node with index 3, the kind onSegmentStart creates, passing over
		// any loop or lower node still open below it; seekTrailerNode and seekGroupNode do the
		// same for transaction (5) and group (4) nodes.
		while (cursorNode != null && cursorNode.getIndex() != 3)
			cursorNode = cursorNode.getParent();
	}

	private void seekTrailerNode() {
		while (cursorNode != null && cursorNode.getIndex() != 5)
			cursorNode = cursorNode.getParent();
	}

	private void seekGroupNode() {
		while (cursorNode != null && cursorNode.getIndex() != 4)
			cursorNode = cursorNode.getParent();
	}

	// helper function to get the current control number

	private int parseControlNumber(EdiSegment e) {
		// A segment with no elements yields 0; otherwise the first element's text is parsed.
		if ( e.getElementCount() <= 0)
			return 0;
		return EdiUtil.parseInt(e.getElement(0).getText());
	}

	// find the node pointed to by an absolute or relative xpath

	private PathNode findNode(String xpath) {

		// adjust root selection prefix first, if contextNode set, then select
		// from self
		
		boolean absolute = false;
		// An absolute path such as /A/B becomes root/A/B and is searched from documentRoot; a
		// relative one starts at contextNode when it is set.
		if (xpath.startsWith("/")) {
			absolute = true;
			xpath = "root" + xpath;
		}

		PathNode origin = null;

		if (!absolute && contextNode != null)
			origin = contextNode;
		else
			origin = documentRoot;

		PathQuery query = new PathQuery(xpath,"/");
		query.setRootRelative(true);
		// An invalid query returns the origin node itself, and a null origin returns null.
		if (query.isValid() && origin != null)
			origin = origin.select(query, absolute);
		return origin;
	}

	private String convertToXml(String inputDocument) {
		// A separate translator reuses this parser's options and treats the value as its input
		// file.
		EdiTranslator trx = new EdiTranslator(null, new Object());
		trx.setTransformOptions(getOptions());
		trx.setInputFile(inputDocument);
		// Formats 0, 1, 3, 4 and 5 map to component types 1, 0, 2, 3 and 4; any other format
		// leaves the translator's own setting.
		if (getFormat() == 0) {
			trx.setComponentType(1);
			trx.setOutputFlags(0);
		} else if (getFormat() == 1) {
			trx.setComponentType(0);
			trx.setOutputFlags(0);
		} else if (getFormat() == 3) {
			trx.setComponentType(2);
			trx.setOutputFlags(0);
		} else if (getFormat() == 4) {
			trx.setComponentType(3);
			trx.setOutputFlags(0);
		} else if (getFormat() == 5) {
			trx.setComponentType(4);
			trx.setOutputFlags(0);
		}

		trx.translate();
		return trx.getOutputData();
	}

	// render a node and its children as indented xml

	private String serializeNode(PathNode node, int level) {
		StringBuilder sb = new StringBuilder();

		// output an element opening tag

		String indent = "";
		// Two spaces per level, so level 2 indents by four.
		for (int i = 0; i < level; i++)
			indent += "  ";
		sb.append(indent);
		sb.append("<");
		sb.append(node.getName());

		// output the tag attribute if the node has a value

		if (!EdiUtil.isEmpty(node.getValue())) {
			sb.append(" tag=\"");
			sb.append(node.getValue());
			sb.append("\"");
		}

		// output any additional attributes

		EdiSegment attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getElementCount(); i++) {
				EdiElement a = attributes.getElement(i);
				sb.append(" ");
				sb.append(a.getName());
				sb.append("=\"");
				// A repeated element keeps all its repetitions, joined by the repetition separator.
				for (int r = 0; r < Math.max(1, a.getRepetitionCount()); r++)
					XmlDialect.appendEscaped((r > 0 ? "" + getDelimiters().getRepetitionSeparator() : "") + a.getRepetition(r), sb);
				sb.append("\"");
			}
		}
		PathNode child = node.getFirstChild();
		// A node without children closes itself; otherwise its children follow one level deeper,
		// and every line ends in CRLF.
		if (child == null)
			sb.append("/>\r\n");
		else {
			sb.append(">\r\n");
			while (child != null) {
				sb.append(serializeNode(child, level + 1));
				child = child.getNextSibling();
			}
			sb.append(indent);
			sb.append("</");
			sb.append(node.getName());
			sb.append(">\r\n");
		}
		return sb.toString();
	}

	// handle each type of event, keep the tree up to date
	// and call any event handlers

	@Override
	public void onSegmentStart(EdiSegment e) {
		// Each structure callback records its segment in currentGroup and then, in order, updates
		// the flags, the tree, the control number, extendedListener and the sink.
		currentGroup = e;
		controlFlags |= 1; // inside an interchange

		if (isBuildingTree()) {
			// Each interchange becomes a new child of the synthetic root, which is created on the
			// first one and kept until resetInterchange, so several interchanges accumulate in one
			// tree.
			cursorNode = nodeFactory
					.create(3, e);
			if (documentRoot == null)
				documentRoot = nodeFactory.create(6);
			documentRoot.insertChild(cursorNode, getNodeChildType());
		}

		String controlNumber = "";
		AbstractDialect dialect = getDialect();

		try {
			controlNumber = dialect.getInterchangeControlNumber(e);
		}
		catch (Exception ex) {
			// A missing control number is reported with code 10 and parsing goes on with an empty
			// value; this catch takes any Exception.
			fireError(10,
					"IX Control Number is missing.",
					e.getLineNumber(), e.getName(), "000",
					"8", "1", e.getElementCount()+1, e.getElementStart(e.getElementCount()+1), e.getElementEnd(e.getElementCount()+1));

			// ignore parsing errors when setting the control number
		}

		if (extendedListener != null)
			extendedListener.onSegmentStart(e);

		fireSegmentEvent(e.getName(), controlNumber, settings.getCurrentXPath());
	}

	@Override
	public void onSegmentEnd(EdiSegment e) {
		currentGroup = e;
		controlFlags &= ~1;
		if (isBuildingTree()) {
			// Climbing first and then taking the parent leaves the cursor on the synthetic root.
			seekInterchangeNode();
			cursorNode = cursorNode.getParent();
		}

		String controlNumber = "";
		AbstractDialect dialect = getDialect();

		try {
			controlNumber = dialect.getTrailerControlNumber(e);
		}
		catch (ApiException aex) {
			fireError(10,
					"IX End Control Number is missing.",
					e.getLineNumber(), e.getName(), "000",
					"8", "1", e.getElementCount()+1, e.getElementStart(e.getElementCount()+1), e.getElementEnd(e.getElementCount()+1));
		}

		if (extendedListener != null)
			extendedListener.onSegmentEnd(e);

		// The interchange end reaches the sink through fireTransactionEvent.
		fireTransactionEvent(e.getName(), controlNumber, settings.getCurrentXPath());
	}

	@Override
	public void onGroupStart(EdiSegment e) {
		currentGroup = e;
		controlFlags |= 2; // inside a group
		if (isBuildingTree()) {
			// The group node goes under the interchange node and becomes the cursor, so
			// transactions nest inside it.
			PathNode groupNode = nodeFactory
					.create(4, e);
			cursorNode.insertChild(groupNode, getStartChildType());
			cursorNode = groupNode;
		}

		// a control number error does not fail the parsing process

		String controlNumber = "";
		AbstractDialect dialect = getDialect();

		try {
			controlNumber = dialect.getGroupControlNumber(e);
		}
		catch (ApiException aex) {
			// re-throw all errors but control number
			if (aex.getCode() != 1011)
				throw aex;

			fireError(10,
					ApiException.getMessageText(aex),
					e.getLineNumber(), e.getName(), "024",
					"8", "1", e.getElementCount()+1, e.getElementStart(e.getElementCount()+1), e.getElementEnd(e.getElementCount()+1));

			// ignore parsing errors when setting the control number
		}

		if (extendedListener != null)
			extendedListener.onGroupStart(e);

		fireSegmentEndEvent(e.getName(), controlNumber, settings.getCurrentXPath());
	}

	@Override
	public void onGroupEnd(EdiSegment e) {
		currentGroup = e;
		controlFlags &= ~2;
		if (isBuildingTree()) {
			// Leaves the cursor on the interchange node that holds the group.
			seekGroupNode();
			cursorNode = cursorNode.getParent();
		}

		String controlNumber = "";
		AbstractDialect dialect = getDialect();

		try {
			controlNumber = dialect.getTrailerControlNumber(e);
		}
		catch (ApiException aex) {
			fireError(10,
					"GS End Control Number is missing.",
					e.getLineNumber(), e.getName(), "000",
					"8", "1", e.getElementCount()+1, e.getElementStart(e.getElementCount()+1), e.getElementEnd(e.getElementCount()+1));
		}

		if (extendedListener != null)
			extendedListener.onGroupEnd(e);

		// Passes both the dialect's trailer control number as text and the first element parsed as
		// an integer.
		fireElementEndEvent(e.getName(), controlNumber,
				parseControlNumber(e), settings.getCurrentXPath());
	}

	@Override
	public void onTransactionStart(EdiSegment e) {
		currentGroup = e;
		controlFlags |= 4; // inside a transaction
		if (isBuildingTree()) {
			PathNode transactionNode = nodeFactory.create(
					5, e);
			cursorNode.insertChild(transactionNode, getStartChildType());
			cursorNode = transactionNode;
		}

		AbstractDialect dialect = getDialect();
		// Unlike the other callbacks, this one does not catch dialect failures, so they reach the
		// caller.
		String controlNumber = dialect.getTransactionControlNumber(e);
		String transactionSetId = dialect.getTransactionSetId(e);

		if (extendedListener != null)
			extendedListener.onTransactionStart(e);

		fireGroupEvent(e.getName(), controlNumber, transactionSetId,
				settings.getCurrentXPath());
	}

	@Override
	public void onTransactionEnd(EdiSegment e) {
		
		currentGroup = e;
		controlFlags &= ~4;
		if (isBuildingTree()) {
			// Leaves the cursor on the node that held the transaction.
			seekTrailerNode();
			cursorNode = cursorNode.getParent();
		}

		String controlNumber = "";
		AbstractDialect dialect = getDialect();

		try {
			controlNumber = dialect.getTrailerControlNumber(e);
		}
		catch (ApiException aex) {
			fireError(10,
					"TX End Control Number is missing.",
					e.getLineNumber(), e.getName(), "000",
					"8", "1", e.getElementCount()+1, e.getElementStart(e.getElementCount()+1), e.getElementEnd(e.getElementCount()+1));
		}

		if (extendedListener != null)
			extendedListener.onTransactionEnd(e);

		fireElementEvent(e.getName(), controlNumber, parseControlNumber(e),
				settings.getCurrentXPath());
	}

	@Override
	public void onLoopStart(String loopId) {
		if (isBuildingTree()) {
			PathNode loop = nodeFactory.create(
					2, loopId);
			// Loops attach under the current node and become the cursor. onLoopEnd moves back up
			// one level, and the climbs in the end callbacks also pass over any loop left open.
			cursorNode.attachChild(loop);
			cursorNode = loop;
		}
		fireSegmentName(loopId);
	}

	@Override
	public void onLoopEnd() {
		if (isBuildingTree())
			cursorNode = cursorNode.getParent();
		fireEndEvent();
	}

	@Override
	public void onDataSegment(EdiSegment segment) {
		currentGroup = segment;
		if (isBuildingTree()) {
			PathNode data = nodeFactory.create(
					1, segment);
			// Data segments are leaves, and the cursor stays where it is.
			cursorNode.attachChild(data);
		}
		fireGroupEndEvent(segment.getName(), segment.getData(),
				segment.getTag(), settings.getCurrentXPath());
	}

	@Override
	public void onText(String text) {
	}

	@Override
	public void onUnusedSegment(EdiSegment segment) {
	}

	// now put the trx set in the transaction context

	@Override
	public void onComponent(AbstractDialect dialect, String schemaId) {
		TransactionSetDef c = getTransaction(schemaId);
		// When the schema is not yet known, the sink is sent the schema path through fireMessage
		// and the lookup is tried once more. A second miss reports 1005, and settings receives the
		// result either way, null included.
		if (c == null) {
			fireMessage(schemaId, getSchemaPath());
			c = getTransaction(schemaId);
		}
		if (c == null)
			onError(1005, "Could not find schema for transaction set " + schemaId);
		settings.setTransaction(c);
	}
	
	
	@Override
	public void onError(int number, String description) {
		// Only the event sink hears plain errors; extendedListener does not.
		if (eventListener != null)
			eventListener.reportError(number, description);
	}

	public void fireMessage(String schemaId, String message) {
		if (eventListener != null)
			eventListener.fireMessage(schemaId, message);
	}

	// forward a detailed error; the event sink takes the shorter signature

	@Override
	public void onErrorDetail(int errorCode, String errorDetail,
			int inputLine, String segmentId, String elementId, String elementName,
			String elementValue, int errorPosition, int elementStart, int elementEnd) {

		if (extendedListener != null)
			extendedListener.onErrorDetail(errorCode, errorDetail,
					inputLine, segmentId, elementId, elementName,
					elementValue, errorPosition, elementEnd, elementStart);

		// The sink gets errorPosition as its column; element start and end are not passed on.
		if (eventListener != null)
			eventListener.reportDetailedError(errorCode, errorDetail,
					inputLine, segmentId, elementId, elementName,
					elementValue, errorPosition);
	}

	/**
	 * Each fire method passes its arguments straight to the sink when one was given to the
	 * constructor and does nothing otherwise; this one is called from onSegmentStart.
	 */
	public void fireSegmentEvent(String segment,
			String controlNumber, String xpath) {
		if (eventListener != null)
			eventListener.fireSegmentEvent(segment, controlNumber, xpath);
	}

	/**
	 * Called from onGroupStart.
	 */
	public void fireSegmentEndEvent(String segment,
			String controlNumber, String xpath) {
		if (eventListener != null)
			eventListener.fireSegmentEndEvent(segment, controlNumber, xpath);
	}

	/**
	 * Called from onTransactionStart with the transaction set id.
	 */
	public void fireGroupEvent(String group, String controlNumber,
			String transactionSetId, String xpath) {
		if (eventListener != null)
			eventListener.fireGroupEvent(group, controlNumber,
					transactionSetId, xpath);
	}

	/**
	 * Called from onLoopStart with the loop id.
	 */
	public void fireSegmentName(String loopId) {
		if (eventListener != null)
			eventListener.fireSegmentName(loopId);
	}

	/**
	 * Called from onLoopEnd.
	 */
	public void fireEndEvent() {
		if (eventListener != null)
			eventListener.fireEndEvent();
	}

	/**
	 * Called from onTransactionEnd with the parsed control number as the instance.
	 */
	public void fireElementEvent(String element,
			String value, int instance, String xpath) {
		if (eventListener != null)
			eventListener.fireElementEvent(element, value, instance, xpath);
	}

	/**
	 * Called from onGroupEnd.
	 */
	public void fireElementEndEvent(String element,
			String value, int instance, String xpath) {
		if (eventListener != null)
			eventListener.fireElementEndEvent(element, value, instance, xpath);
	}

	/**
	 * Called from onSegmentEnd.
	 */
	public void fireTransactionEvent(String trx,
			String controlNumber, String xpath) {
		if (eventListener != null)
			eventListener.fireTransactionEvent(trx, controlNumber, xpath);
	}

	/**
	 * Called from onDataSegment with the segment's data and tag.
	 */
	public void fireGroupEndEvent(String group,
			String controlNumber, String transactionSetId, String xpath) {
		if (eventListener != null)
			eventListener.fireGroupEndEvent(group, controlNumber,
					transactionSetId, xpath);
	}
}
