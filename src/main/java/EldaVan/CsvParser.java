package EldaVan;

/**
 * 
 * A simple state automaton algorithm to parse CSV data input character by character.
 * The input data can be inserted chunk by chunk of arbitrary size. The caller must inform the parser whenever
 * the input stream comes to an end.
 * <p>
 * The parsing algorithm can be basically described with the following meta grammar:
 * <pre>
   row = field[ FIELD_DELIMITER field...] ROW_DELIMITER;
   field = [LEADING_TRIM] [ TEXT (FIELD_DELIMITER | ROW_DELIMITER)];
   [LEADING_TRIM] STRING [TRAILING_TRIM] (FIELD_DELIMITER | ROW_DELIMITER)
 * </pre>
 */
public class CsvParser implements CharReceiver, ChunkParser {

	public final String fieldDelimiter;
	private final String rowDelimiter;
	
	/** The maximum length of the parsed field. Longer fields are truncated */
	public int maxFieldLength = -1;
	/**
	 * Starts in AUT_FIELD_START (0); reset() puts it back there.
	 */
	private int state = 0;
	private boolean inComment = false;
	private final boolean ignoreSpaces;
	private final CsvSettings.TrimMode trimMode;

	/** Flag indicating whether comment rows are allowed */
	private boolean commentsAllowed = true;

	/** The output handler */
	private CsvHandler handler = null;
	/** the buffer for a single field */
	private StringBuilder buffer = new StringBuilder();
	/** Position from which on trimming from the buffer's end should occur */
	private int trimEnd = 0;
	/** The position of the current field delimiters and row delimiters characters to test the delimiters.*/
	private int delimiterPos;
	/**
	 * Count of row delimiter chars matched so far; only used for multi-char row delimiters.
	 */
	private int rowDelimPos;
	/*
	 * Whether the current field was quoted
	 */
	private boolean quotedField;
	
	/* 
	 * Set after the first row ended; comment lines are only recognised before that.
	 */
	private boolean afterRowBreak;
		
	/** the quotation char which is used to change the way how quotes are interpreted. char NUL stands for no quotation  */
	private char quoteChar;
	/**
	 * the escape char which is used to encode the quotation char. Char NUL stands for no escape.
	 */
	private char escapeChar;
	/** Flags used while the chars of a partial delimiter are passed again as content */
	private boolean inFieldDelimiter = false;
	private boolean inRowDelimiter = false; 
	private boolean started = false;
	/**
	 * The char that ended the last row, used to treat "\r\n" as one break. It is 0 after a
	 * multi-char row delimiter.
	 */
	private char previousChar;
	


	
	 /**
	 * Constructs a new <code>CsvParser</code> with the
	 * <code>','</code> character as field delimiter.
	 */
	 public CsvParser(CsvHandler handler) {
	 	this(handler, ',');
	 }
	
	/**
	 * Constructs a new <code>CsvParser</code>. Trimming is set to on by default.
	 */
	public CsvParser(CsvHandler handler, char fieldDelimiter) {
		this(handler, fieldDelimiter, CsvSettings.TrimMode.TRUE);
	}
	
	/**
	 * Constructs a new <code>CsvParser</code> for a single-character field delimiter.
	 */
	public CsvParser(CsvHandler handler, char fieldDelimiter, CsvSettings.TrimMode trim) {
		this(handler, "" + fieldDelimiter, trim);
	}

    /**
     * Constructs a new <code>CsvParser</code> without row delimiter that does not ignore spaces.
     */
    public CsvParser(CsvHandler handler, String fieldDelimiter, CsvSettings.TrimMode trim) {
        this(handler, fieldDelimiter, false, trim, null);
    }

	/**
	 * Constructs a new <code>CsvParser</code>.
	 * 
	 * @param handler the output handler
	 * @param fieldDelimiter the field delimiter; "," if empty.
	 * @param ignoreSpaces the flag for ignoring spaces between the quoted text values and the field delimiters.  
	 * @param trim the trim mode
     * @param rowDelimiter the string to recognize the rows. Optional.
	 */
	public CsvParser(CsvHandler handler, String fieldDelimiter, boolean ignoreSpaces, CsvSettings.TrimMode trim, String rowDelimiter) {
	    // An empty field delimiter falls back to ",". An empty row delimiter becomes null, so CR
	    // and LF end rows.
	    if (StringUtils.isEmpty(fieldDelimiter)) {
	        fieldDelimiter = ",";
        }
	    this.fieldDelimiter = fieldDelimiter;
        this.rowDelimiter = StringUtils.isEmpty(rowDelimiter)? null : rowDelimiter;
		this.handler = handler;
		this.ignoreSpaces = ignoreSpaces;
		this.trimMode = trim;
		this.quoteChar = '\"';
		// Without an escape char, a quote inside a quoted field is written doubled: "a""b" gives
		// a"b.
		this.escapeChar ='\0';
		this.started = false;
		reset();
	}

	public boolean hasEscape() { return escapeChar != 0; }

	/**
	 * -1 means no limit. Chars beyond the limit are consumed but dropped, so the field is cut, not
	 * split.
	 */
	public void appendChar(char ch) {
		// Do not append anything beyond the maximum length - otherwise memory is wasted.
		if (maxFieldLength == -1 || buffer.length() < maxFieldLength) {
			buffer.append(ch);
		}
	}

	/**
	 * Passes the string chunk-wise to the state automaton. If it denotes the end of the stream, then
	 * {@link #finish()} must be called to terminate the stream.
	 */
	public void parseString(String seq) throws Exception {
		// Delimiters are validated before the first char; started is set only if the check passes.
		if (this.started == false) checkDelimiters();
		for(int i = 0; i < seq.length() ; i++) {
			processChar(seq.charAt(i));
		}
	}

	@Override
	public void write(char[] seq, int off, int len) throws Exception {
		parseChars(seq, off, len);
	}
	
	/**
	 * Passes the character sequence chunk-wise to the state automaton. If it denotes the end of the stream, then
     * {@link #finish()} must be called to terminate the stream.
	 */
	@Override
	public void parseChars(char[] seq, int off, int len) throws Exception {
		if (this.started == false) checkDelimiters();
		for(int i = 0; i < len; i++) {
			processChar(seq[off + i]);
		}
	}

	public void reset() {
		this.state = AUT_FIELD_START;
		this.afterRowBreak = false;
		clearBuffer();
	}

	/**
	 * A row still in progress is closed by feeding the row delimiter, if any, then '\n' if still
	 * open. A pending field delimiter completes the same way, so "a," ends with an empty last field.
	 */
	public void finish() throws Exception {
		if (this.state != AUT_FIELD_START) {
			if(StringUtils.isEmpty(rowDelimiter) == false) parseString(rowDelimiter);
			// passing a '\n' at the end closes the line, if the row delimiter did not
			if (this.state != AUT_FIELD_START) processChar('\n');
		}
		// A quoted field that was never closed
		if (AUT_QUOTFLD == state) {
			throw ErrorFactory.create(
			    new ErrorRecord.Builder()
                    .setMessage("The format for the csv file is not correct.")
                    .setCode(327685)
                    .build()
                );
		}
		this.reset();
	}
	
	/**
	 * Neither delimiter may start with the other, so equal delimiters are rejected too, as is
	 * field ";" with row ";;". Without a custom row delimiter nothing is checked.
	 */
	private void checkDelimiters() throws Exception {
	    if (fieldDelimiter == null || rowDelimiter == null) {
	        // Nothing to check without both delimiters
	    }else if (fieldDelimiter.startsWith(rowDelimiter)) {
	        throw ErrorFactory.create(
	            new ErrorRecord.Builder()
                    .formatMessage("Row delimiter '{0}' cannot be a prefix of field delimiter '{1}'", this.rowDelimiter, this.fieldDelimiter)
                    .setCode(327685)
                    .build()
            );
	    }else if (rowDelimiter.startsWith(fieldDelimiter)) {
	        throw ErrorFactory.create(
	            new ErrorRecord.Builder()
                    .formatMessage("Field delimiter '{0}' cannot be a prefix of row delimiter '{1}'", this.fieldDelimiter, this.rowDelimiter)
                    .setCode(327685)
                    .build()
            );
	    }
	    this.started = true;
	}

	private void setState(int state) {
		this.state = state;
	}

	private void clearBuffer() {
		buffer.setLength(0);
		trimEnd = 0;
		delimiterPos = 0;
		rowDelimPos = 0;
		quotedField = false;
	}

	/**
	 * Trailing trim cuts the buffer at trimEnd, the end of the last non-whitespace char, so "ab  "
	 * becomes "ab".
	 */
	private void emitToken(boolean quotedField) {
		if (handler != null) {
			String token;
			/*
			 * A quoted field keeps its trailing spaces unless ignoreSpaces is set.
			 */
			if ((quotedField && ignoreSpaces == false) || isTrailingTrim() == false) {
				token = buffer.toString();
			}
			else {
				int len = Math.min(trimEnd, buffer.length());
				token = len > 0? buffer.substring(0,len) : "";
			}
			handler.onField(token);
		}		
		this.clearBuffer();
	}

	/**
	 * Despite its name, this ends a row. It also stops '#' from opening comment lines.
	 */
	private void endField(char ch) {
		this.afterRowBreak = true;
		if (handler != null) handler.onRowEnd();
		// Remember the char to recognise "\r\n" pairs
		previousChar = ch;
		setState(AUT_FIELD_START);
	}

	private void processChar(char ch) throws Exception {    
		switch(this.state) {
		
		case AUT_FIELD_START:
			// "\r\n" counts as one break. A repeated '\r' or '\n' reports a row end without any
			// field.
			if (previousChar == '\r' && ch == '\n') {  // Ignore '\n' after '\r'
				// ignore
			}else if (previousChar == '\r' && ch == '\r') {  // Row delimiter
				endField(ch);
			}else if (previousChar == '\n' && ch == '\n') {  // Row delimiter
				endField(ch);
			}else if (commentsAllowed && afterRowBreak == false && ch == '#') {
				setState(AUT_COMMENT);
			}else {
				setState(AUT_LEADSP);
				processChar(ch);
			}
			break;
			
		case AUT_LEADSP:
			// inFieldDelimiter is set while a rejected delimiter prefix is replayed, so its first
			// char cannot restart detection.
			if (!inFieldDelimiter && ch == fieldDelimiter.charAt(0)) {
				// First char of the field delimiter
				setState(AUT_DELIM);
				delimiterPos = 1;
			}else if (!inRowDelimiter && isRowDelimiterChar(ch)) {
				// Field completed, move directly to row delimiter
				setState(AUT_ENDREC);
				processChar(ch);
			}else if (isWhitespace(ch)) {  // Skip whitespace at beginning
				// With leading trim the whitespace is dropped and the state stays AUT_LEADSP.
				if (!isLeadingTrim()) {
					// Without leading trim the whitespace belongs to an unquoted field
					quotedField = false;
					setState(AUT_UNQFLD);
					processChar(ch);
				}
			}else if (isQuoting() && ch == quoteChar) {
				quotedField = true;
				setState(AUT_QUOTFLD);
			}else {
				setState(AUT_UNQFLD);
				processChar(ch);
			}
			break;
			
		case AUT_UNQFLD:
			if (!inFieldDelimiter && ch == fieldDelimiter.charAt(0)) {
				// Field delimiter after non-quoted field.
				setState(AUT_DELIM);
				delimiterPos = 1;
			}else if (!inRowDelimiter && isRowDelimiterChar(ch)) {
				// Row delimiter char detected in output element. Move directly to row delimiter state that will emit line output.
				setState(AUT_ENDREC);
				processChar(ch);
			}else {
				appendChar(ch);
				// trimEnd marks the end of the last non-whitespace char, for trailing trim.
				if (!isWhitespace(ch)) trimEnd = buffer.length();
			}
			break;
			
		case AUT_TRAILSP:  // other characters after the closing quote are dropped
			// Only the first delimiter char is tested here. Any other char that does not start a
			// row delimiter is dropped.
			if (ch == fieldDelimiter.charAt(0)) {
				setState(AUT_DELIM);
				delimiterPos = 1;
			}else  {
				if (isRowDelimiterChar(ch)) {
				   setState(AUT_ENDREC);
				   processChar(ch);
				}
			}
			break;
				
		case AUT_DELIM:
			// A field is emitted only on the char after the full delimiter, and that char then
			// starts the next field. With "::" and input "a::b", 'b' triggers emitting "a".
			if (this.delimiterPos >= fieldDelimiter.length()) {  // Passed end of the field delimiter
				/*
				 * A full field delimiter was detected: emit the field and continue with the next one
				 */
				emitToken(quotedField);
				// Process the current character as the start of the next field
				setState(AUT_LEADSP);  
				processChar(ch);
				inFieldDelimiter = false;
			}else if (ch != fieldDelimiter.charAt(this.delimiterPos)) {
				/*
				 * The current character is not part of the field delimiter, so the chars
				 * detected so far are passed again as regular field content
				 */
				int localDelimiterPos = this.delimiterPos;
				this.delimiterPos = 0;
				inFieldDelimiter = true;
				setState(AUT_UNQFLD);
				// inFieldDelimiter stays true only for the first replayed char. With "::" and
				// input "a:b", the field becomes "a:b".
				for (int i = 0; i < localDelimiterPos; i++) {
					processChar(fieldDelimiter.charAt(i));
					inFieldDelimiter = false;
				}
				// Delimiter detection was canceled and we check then the current char
				processChar(ch);
			}else {
				this.delimiterPos++;
			}
			break;
			
		case AUT_QUOTFLD:   // Quoted inside
			if (ignoreSpaces && isLeadingTrim()) {
				// Skip leading whitespace inside the quoted field
				if (buffer.length() == 0 && isWhitespace(ch)) break;
			}
			// With an escape char, any quote closes the field and doubled quotes are not
			// recognised. Without one, the quote is checked for doubling.
			if (hasEscape()) {
				if (ch == escapeChar) {
				   setState(AUT_ESCAPE_QUOTE);  // The next char is escaped
				}else if (ch == quoteChar){
					quotedField = true;
					setState(AUT_TRAILSP);
				}else  {
					appendChar(ch);
					if (!isWhitespace(ch)) trimEnd = buffer.length();
				}
			}else if (ch == quoteChar){
				setState(AUT_CHECKQUOTE);
			}else  {
				appendChar(ch);
				if (!isWhitespace(ch)) trimEnd = buffer.length();
			}
			break;
			
		case AUT_CHECKQUOTE:  // Check for a doubled quote
			if (ch == quoteChar){
				appendChar(ch);
				setState(AUT_QUOTFLD);
			}else {
				// Any other char after a quote closes the field and is reprocessed in AUT_TRAILSP.
				quotedField = true;
				setState(AUT_TRAILSP);
				processChar(ch);
			}
			break;
			
		case AUT_COMMENT:
			// Comment content is never buffered. inComment makes endRecord drop the row instead of
			// emitting it.
			inComment = true;
			if (isRowDelimiterChar(ch)) {
				setState(AUT_ENDREC);
				processChar(ch);
			}
			break;

		case AUT_ESCAPE_QUOTE:  // escaped char
			// An escape before a non-quote is kept, so with escape '\\' the text \x stays two
			// chars. Escape plus quote gives just the quote.
			if (ch != quoteChar) appendChar(escapeChar); // copy escape char as if it was not an escape char
			appendChar(ch);
			setState(AUT_QUOTFLD);
			break;
		
		case AUT_ENDREC:  // Row delimiter
			previousChar = ch;
			// Support of single character delimiters.
			if (StringUtils.isEmpty(rowDelimiter) ||  rowDelimiter.length() == 1) {
				endRecord(ch);
				return;
			}
			if (rowDelimPos > rowDelimiter.length()) { 
				endRecord(ch);
				previousChar = 0;  // Do not treat the current character as part of a "\r\n" pair
				processChar(ch);
			}
			// For a multi-char delimiter, the first char arrives here with rowDelimPos 0. With
			// "||", the record ends on the second '|'.
			if (rowDelimiter.charAt(rowDelimPos) == ch) {  // row delimiter conformant char
				rowDelimPos++;
				if (rowDelimPos == rowDelimiter.length()) {  // Full row delimiter read. Emit a new line
					endRecord(ch);
					previousChar = 0;
				}
			}else {
				/*
				   The row delimiter was not completed:
				      1. stop the delimiter detection
				      2. pass the chars read so far again as field content
				      3. pass the current character as field content
				 */
				int localCharsReadyForTokenPos = rowDelimPos;
				rowDelimPos = 0;
				inRowDelimiter = true; // For 1
				inFieldDelimiter = true;   // The first passed char must not start a field delimiter either
				inComment = false;
				setState(AUT_UNQFLD);
				// 1., 2.
				for (int i = 0; i < localCharsReadyForTokenPos; i++) {
					processChar(rowDelimiter.charAt(i));
					inRowDelimiter = false;
					inFieldDelimiter = false;
				}
				//  3.
				processChar(ch);
			}
			break;
		}
	}
	
	/**
	 * A comment row emits neither a field nor a row end; its buffer is just cleared.
	 */
	private void endRecord(char ch) {
		if (!inComment) {
			 emitToken(quotedField);
			 endField(ch);
		}else {
			clearBuffer();
		}
		setState(AUT_FIELD_START);
		inComment = false;
		inFieldDelimiter = false;
	}

    private boolean isQuoting() {
        return quoteChar != 0;
    }

    /**
     * With a custom row delimiter, only its first char starts row detection, and CR and LF are
     * ordinary content.
     */
    private boolean isRowDelimiterChar(char ch) {
        if (rowDelimiter != null) return ch == rowDelimiter.charAt(0);
        else return (ch == '\r' || ch == '\n');
    }
    
    private boolean isLeadingTrim() {
        return (trimMode == CsvSettings.TrimMode.TRUE || trimMode == CsvSettings.TrimMode.LEADING);
    }

    private boolean isTrailingTrim() {
        return (trimMode == CsvSettings.TrimMode.TRUE || trimMode == CsvSettings.TrimMode.TRAILING);
    }
    
    /**
     * Character.isWhitespace covers tabs and line breaks but not the no-break space.
     */
    private boolean isWhitespace(char ch) {
        return Character.isWhitespace(ch);
    }
	
	// At the beginning of a row
	private static final int AUT_FIELD_START = 0;

	// At the beginning of a field, before its content
	private static final int AUT_LEADSP = 1;  
	private static final int AUT_UNQFLD      = 2;
	// This state is the trailing state. We reach it
	// after a quoted field was read
    private static final int AUT_TRAILSP     = 3;
	
	// when field delimiter detection has been reached
	private static final int AUT_DELIM = 4;
	private static final int AUT_QUOTFLD     = 5;
	/**
	 * This state is reached to verify if a char denotes a quote that is doubled.
	 * This saves readahead of a char. Two subsequent quotes must be interpreted as
	 * a single quote within a field
	 */
	private static final int AUT_CHECKQUOTE  = 6;
	private static final int AUT_COMMENT = 7;
	private static final int AUT_ESCAPE_QUOTE = 8;
	/**
	 * When a character seems to indicate a row delimiter (and only then), then the state AUT_ENDREC
	 * will be reached. If this indication can fail, e.g. for several record delimiter characters, then
	 * it must be secured in a subsequent state that the current character has really indicated a record delimiter.
	 */
	private static final int AUT_ENDREC      = 9;
}
