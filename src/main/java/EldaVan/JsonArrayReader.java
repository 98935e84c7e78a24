/*
 * Converts between Java lists and JSON array text for an array column. formatArray writes each
 * element, quoting it or not according to the element column type. parseArray feeds the text to a
 * JsonReader whose listener, ElementCollector, gathers the text of each element and tracks
 * nesting. Each collected string is then converted through typeHandler or valueParser. initialize
 * creates the reader, so it must run before parseArray.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

class JsonArrayReader extends ArrayValueConverter {
    private JsonReader parser;
    
    protected JsonArrayReader(ColumnMeta column, ValueFormatter formatter, 
        ValueParser valueParser, TypeHandler typeHandler) {
        super(column, formatter, valueParser, typeHandler);
        this.formatter.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        this.formatter.setDateFormat("yyyy-MM-dd");
        this.formatter.setDateTimeFormat("HH:mm:ss");
    }

    @Override
    public void initialize() throws Exception {
        parser = new JsonReader();
        parser.setValidate(false);
        parser.config("CacheContent=false");
        parser.config("FireEventsOnBrackets=false");
        parser.config("StringProcessingOptions=3");
        return;
    }

    @Override
    public String formatArray(List<Object> params)
            throws Exception {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        int columnType = this.getElementColumn().getType();
        for (int i = 0; i < params.size(); i++) {
            Object obj = params.get(i);
            if (i > 0) {
                sb.append(",");
            }
            // Null elements are written as JSON null whatever the column type.
            if (obj == null) {
                sb.append("null");
                continue;
            }
            // The element column type decides the encoding: type 16 goes through ValueEncoder, the
            // listed codes are unquoted, and everything else becomes a quoted JSON string, e.g.
            // [1,null,2] versus ["a",null].
            if (columnType == 16) {
                sb.append(ValueEncoder.encode(formatter.format(obj), 16, "word"));
            } else if (columnType == 2 || columnType == 3
                    || columnType == 8 || columnType == -6
                    || columnType == 5 || columnType == 4 
                    || columnType == -5 || columnType == 6) {
                // numeric types are written without quotes
                StringUtils.appendJsonValue(formatter.format(obj), false, sb);
            } else {
                StringUtils.appendJsonValue(formatter.format(obj), true, sb);
            }
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public List<Object> parseArray(String text)
            throws Exception {
        try {
            ElementCollector collector = new ElementCollector(parser);
            // The reader is shared across calls, so it is reset first; a new collector per call
            // starts with empty elements and zero depth.
            parser.reset();
            parser.setListener(collector);
            parser.input(text);
            parser.flush();
            // Errors reported through onError are only recorded by the listener, so they are
            // raised here after flush.
            Exception error = collector.getError();
            if (error != null) {
                throw error;
            }
            // Input whose element depth went above 2, or that had an element named other than
            // empty or "json", is rejected as a complex structure.
            if (collector.getMaxDepth() > 2 || collector.hasNested()) {
                throw SqlException.create(ErrorCategory.CORE,
                        "Complex JSON structures are not supported.");
            }
            return this.convertElements(collector.getElements());
        } catch (Exception e) {
            // Every failure, including the structure check above, is rethrown wrapped with "Build
            // array elements failed".
            throw SqlException
                    .wrap(ErrorCategory.CORE, e, "Build array elements failed");
        }
    }

    private List<Object> convertElements(List<String> elements) throws Exception {
        // Keeps element order and size, null entries included.
        List<Object> res = new ArrayList<Object>(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            Object value = convertElement(elements.get(i));
            res.add(value);
        }
        return res;
    }

    private Object convertElement(String s) throws Exception {
        if (s == null) {
            return null;
        }
        // Null text stays null; otherwise typeHandler is used when it supports the column, and
        // valueParser is used with the column's type and precision if not.
        if ((typeHandler != null) && typeHandler.supports(this.column, this.column.getType())) {
            return typeHandler.convert(s, this.column, this.column.getType());
        }
        return valueParser.parse(s, this.column.getType(),
                this.column.getPrecision());
    }

    /**
     * Listener that records each element's text, the element depth reached, and whether any named
     * element appeared.
     */
    class ElementCollector implements JsonListener {
        private final JsonReader parser;
        private final List<String> elements;
        private final StringBuilder buffer;
        private StringBuilder current;
        private Exception error;
        private int depth;
        private int maxDepth;
        private boolean hasNested;

        public ElementCollector(JsonReader parser) {
            this.parser = parser;
            this.elements = new ArrayList<String>();
            this.buffer = new StringBuilder(100);
            this.maxDepth = 0;
            this.depth = 0;
            this.hasNested = false;
        }

        public Exception getError() {
            return error;
        }

        public List<String> getElements() {
            return elements;
        }

        @Override
        public void onStructureStart() {
        }

        @Override
        public void onStructureEnd() {
        }

        @Override
        public void onElementStart(String name) {
            // Any element name other than empty or "json" marks the input as nested.
            if (!StringUtils.equalsIgnoreCase("json", name) 
                    && !StringUtils.isNullOrEmpty(name)) {
                hasNested = true;
            }
            depth++;
            if (maxDepth < depth) {
                maxDepth = depth;
            }
        }

        @Override
        public void onElementEnd(String name) {
            // Elements that produced text add one entry: null when the parser's token type is 5,
            // otherwise the text. The shared buffer is then cleared for the next element. Elements
            // without text add nothing.
            if (current != null) {
                if (parser.getTokenType() == 5) {
                    elements.add(null);
                } else {
                    elements.add(current.toString());
                }
                current.setLength(0);
                current = null;
            }
            depth--;
        }

        @Override
        public void onText(String text) {
            if (current == null) {
                // The first text chunk of an element attaches the shared buffer, and later chunks
                // append to it, so text split across events is joined.
                current = buffer;
            }
            current.append(text);
        }

        @Override
        public void onError(int s, String message) {
            error = new Exception(message);
        }

        @Override
        public void onKey(String key) {
        }

        @Override
        public void onComment(String s) {
        }

        public int getMaxDepth() {
            return maxDepth;
        }

        public boolean hasNested() {
            return hasNested;
        }
    }
}
