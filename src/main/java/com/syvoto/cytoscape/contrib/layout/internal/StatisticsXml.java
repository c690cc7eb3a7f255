/*
 * Reads and writes usage statistics as XML. write turns the pending and committed counters into a
 * statistics root with unpublished and published sections. It uses a small indenting XmlWriter
 * over a wrapper that keeps the caller's Writer open. read parses with a SAX reader whose
 * StatisticsHandler tracks which section is open and hands each entry to UsageStatistics.addEntry,
 * marked as published or not. Both directions use the same tag constants, so renaming one changes
 * the format for reading and writing alike.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.XMLReaderFactory;

class StatisticsXml {
    static final String STATISTICS_TAG = "statistics";
    static final String PUBLISHED_TAG = "published";
    static final String UNPUBLISHED_TAG = "unpublished";
    static final String ENTRY_TAG = "entry";
    static final String VERSION_TAG = "version";
    static final String LAST_TAG = "last";
    static final String ALGORITHM_TAG = "algorithm";
    static final String COUNT_TAG = "count";
    static final String NODES_TAG = "nodes";
    static final String EDGES_TAG = "edges";
    static final String DURATION_TAG = "duration";

    private StatisticsXml() {
    }

    /**
     * A checked parse failure such as SAXException is rethrown as an IOException with it as the
     * cause. Runtime exceptions, including the handler's IllegalStateException and
     * NumberFormatException from bad numbers, pass through unchanged.
     */
    static void read(final UsageStatistics statistics, final Reader in) throws IOException {
        try {
            final StatisticsHandler handler = new StatisticsHandler(statistics);
            
            final XMLReader reader = XMLReaderFactory.createXMLReader();
            // Do not resolve external entities.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(handler);
            reader.setDTDHandler(handler);
            reader.setEntityResolver(handler);
            reader.setErrorHandler(handler);
            reader.parse(new InputSource(in));
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e);
        }
    }

    static void write(final UsageStatistics statistics, final Writer out) throws IOException {
        // Closing the buffered writer ends at DelegatingWriter.close, which does nothing, so the
        // caller's writer stays open after write returns.
        final BufferedWriter writer = new BufferedWriter(new DelegatingWriter(out));
        try {
            writeStatistics(statistics, new XmlWriter(writer));
            writer.flush();
        } finally {
            ResourceIo.closeQuietly(writer);
        }
    }

    /**
     * Output shape, for example with one pending counter and no committed ones: a statistics
     * element with version="1", holding an unpublished element with one entry child, followed by
     * an empty published element that carries only its last attribute.
     */
    private static void writeStatistics(final UsageStatistics statistics, final XmlWriter out) throws IOException {
        out.reset();
        
        out.startElement(STATISTICS_TAG);
        out.writeAttribute(VERSION_TAG, "1");
        
        out.startElement(UNPUBLISHED_TAG);
        writeEntries(statistics.getPending(), out);
        out.endElement();
        
        out.startElement(PUBLISHED_TAG);
        out.writeAttribute(LAST_TAG, formatDate(statistics.getLastUpdate()));
        writeEntries(statistics.getCommitted(), out);
        out.endElement();
        
        out.endElement();
        // endAll closes anything still open. After the balanced calls above, the stack is already
        // empty, so here it writes nothing.
        out.endAll();
    }

    private static void writeEntries(final Iterable<UsageStatistics.Counter> entries, final XmlWriter out) throws IOException {
        for (final UsageStatistics.Counter counter : entries) {
            out.startElement(ENTRY_TAG);
            // The nodes attribute carries counter.total and edges carries counter.failures.
            // StatisticsHandler passes them back as the third and fourth addEntry arguments.
            out.writeAttribute(ALGORITHM_TAG, counter.name);
            out.writeAttribute(COUNT_TAG, Integer.toString(counter.count));
            out.writeAttribute(NODES_TAG, Integer.toString(counter.total));
            out.writeAttribute(EDGES_TAG, Integer.toString(counter.failures));
            out.writeAttribute(DURATION_TAG, Long.toString(counter.elapsedMillis));
            out.endElement();
        }
    }

    private static String formatDate(final Date date) {
        return FormatUtil.formatDate(date);
    }
    
    /**
     * Simple XML writer.
     */
    private static final class XmlWriter {
        final BufferedWriter out;
        /**
         * Stack of open tag names, innermost last, which endElement pops to write the matching end
         * tag.
         */
        final List<String> openElements;
        /**
         * True while the last start tag still lacks its closing bracket. This lets endElement
         * write a self-closing "/>" for an element without children.
         */
        boolean tagOpen;

        XmlWriter(final BufferedWriter out) {
            this.out = out;
            openElements = new ArrayList<String>();
        }
        
        void reset() {
            openElements.clear();
        }

        void startElement(final String tag) throws IOException {
            // Starting a child first closes the parent's start tag, so a parent's attributes must
            // be written before any of its children.
            if (tagOpen) {
                out.write(">\n");
            }
            // Indents two spaces per open ancestor, counted before this tag joins the stack: the
            // root gets 0, sections 2 and entries 4.
            writeIndent();
            openElements.add(tag);
            out.write("<");
            out.write(tag);
            tagOpen = true;
        }

        /**
         * Valid only right after startElement, while the start tag is still open.
         */
        void writeAttribute(final String name, final String value) throws IOException {
            out.write(" ");
            out.write(name);
            out.write("=\"");
            out.write(value);
            out.write("\"");
        }
        
        void endElement() throws IOException {
            // Pops the innermost tag; calling this with nothing open throws
            // IndexOutOfBoundsException.
            final String tag = openElements.remove(openElements.size() - 1);
            if (tagOpen) {
                tagOpen = false;
                out.write("/>\n");
            } else {
                writeIndent();
                out.write("</");
                out.write(tag);
                out.write(">\n");
            }
        }

        void endAll() throws IOException {
            while (!openElements.isEmpty()) {
                endElement();
            }
        }
        
        private void writeIndent() throws IOException {
            for (int i = 0, n = openElements.size(); i < n; i++) {
                out.write("  ");
            }
        }
    }
    
    private static final class DelegatingWriter extends Writer {
        final Writer target;

        DelegatingWriter(final Writer target) {
            // super(target) makes the target the lock object for this writer's synchronized
            // operations.
            super(target);
            this.target = target;
        }

        @Override
        public Writer append(final CharSequence csq) throws IOException {
            target.append(csq);
            return this;
        }

        @Override
        public Writer append(final CharSequence csq, final int start, final int end) throws IOException {
            target.append(csq, start, end);
            return this;
        }

        @Override
        public Writer append(final char c) throws IOException {
            target.append(c);
            return this;
        }

        @Override
        public void close() throws IOException {
            // never close target
        }

        @Override
        public void write(final int c) throws IOException {
            target.write(c);
        }

        @Override
        public void write(final char[] buf) throws IOException {
            target.write(buf);
        }

        @Override
        public void write(final String str) throws IOException {
            target.write(str);
        }

        @Override
        public void write(final String str, final int off, final int len) throws IOException {
            target.write(str, off, len);
        }

        @Override
        public void write(final char[] cbuf, final int off, final int len) throws IOException {
            target.write(cbuf, off, len);
        }
        
        @Override
        public void flush() throws IOException {
            // Flush passes through, so the final flush in write reaches the caller's writer even
            // though close does not.
            target.flush();
        }
    }

    private static final class StatisticsHandler extends DefaultHandler2 {
        private static final int STATE_IDLE = 0;
        private static final int STATE_PUBLISHED = 1;
        private static final int STATE_UNPUBLISHED = 2;

        final UsageStatistics statistics;
        /**
         * Which section is open. Entries under published are added as committed and entries under
         * unpublished as pending; outside both, the state stays idle and entries also count as
         * pending.
         */
        int state;

        StatisticsHandler(final UsageStatistics statistics) {
            this.statistics = statistics;
        }

        @Override
        public void startDocument() throws SAXException {
            state = STATE_IDLE;
        }

        @Override
        public void startElement(final String uri, final String localName,
                final String qName, final Attributes atts) throws SAXException {
            if (STATISTICS_TAG.equals(localName)) {
                // root element
            } else if (PUBLISHED_TAG.equals(localName)) {
                // Sections cannot nest. Starting published or unpublished while another section is
                // open throws IllegalStateException, which read passes on unchanged.
                if (state != STATE_IDLE) {
                    throw new IllegalStateException();
                }
                state = STATE_PUBLISHED;
                final String lastTimestamp = atts.getValue(LAST_TAG);
                // A missing last attribute leaves the statistics' last update time unchanged.
                if (lastTimestamp != null) {
                    statistics.setLastUpdate(parseDate(lastTimestamp));
                }
            } else if (UNPUBLISHED_TAG.equals(localName)) {
                if (state != STATE_IDLE) {
                    throw new IllegalStateException();
                }
                state = STATE_UNPUBLISHED;
            } else if (ENTRY_TAG.equals(localName)) {
                // add new entry
                final String algorithm = atts.getValue(ALGORITHM_TAG);
                // A missing or non-numeric count, nodes, edges or duration attribute makes
                // parseInt or parseLong throw NumberFormatException, which ends the read.
                final int count = Integer.parseInt(atts.getValue(COUNT_TAG));
                final int nodes = Integer.parseInt(atts.getValue(NODES_TAG));
                final int edges = Integer.parseInt(atts.getValue(EDGES_TAG));
                final long duration = Long.parseLong(atts.getValue(DURATION_TAG));
                statistics.addEntry(algorithm, count, nodes, edges, duration, state == STATE_PUBLISHED);
            }
        }

        @Override
        public void endElement(final String uri, final String localName,
                final String qName) throws SAXException {
            if (PUBLISHED_TAG.equals(localName)) {
                // An end tag must match the open section. Tags other than the two sections are
                // ignored at their end.
                if (state != STATE_PUBLISHED) {
                    throw new IllegalStateException();
                }
                state = STATE_IDLE;
            } else if (UNPUBLISHED_TAG.equals(localName)) {
                if (state != STATE_UNPUBLISHED) {
                    throw new IllegalStateException();
                }
                state = STATE_IDLE;
            }
        }
        
        private static Date parseDate(final String timestamp) {
            return FormatUtil.parseDate(timestamp);
        }
    }
}
