/*
 * Serves both as the page's response writer and as a body-content buffer, depending on the
 * constructor used. Given a target writer, output goes straight through; given an enclosing
 * writer, output collects in a char buffer. NeoPageContext.pushBody wraps the current writer in
 * the buffered form and popBody restores the previous writer. Buffered text stays until it is read
 * through getString, getReader or writeOut, none of which empties it.
 */
package coldfusion.runtime;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The page writer (writes through to the response) and the body content of
 * body tags (kept until the tag takes it), in one class.
 */
class NeoJspWriter extends BodyContent {

    /**
     * buffer is null exactly for the response form, and that choice decides how every write, clear
     * and flush behaves.
     */
    private final Writer target;
    private final CharArrayWriter buffer;

    /** A writer onto the response. */
    NeoJspWriter(Writer target) {
        // There is no enclosing writer, so this is the outermost writer.
        super(null);
        this.target = target;
        this.buffer = null;
    }

    /** A body content inside the given writer. */
    NeoJspWriter(JspWriter enclosing) {
        super(enclosing);
        this.target = null;
        this.buffer = new CharArrayWriter();
    }

    /**
     * All print and println calls go through write, and write comes here, so output lands in the
     * buffer for a body and in the target otherwise.
     */
    private Writer out() {
        return buffer != null ? buffer : target;
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        out().write(cbuf, off, len);
    }

    public void write(String s) throws IOException {
        out().write(s);
    }

    public void newLine() throws IOException {
        // Uses the platform line separator, so the output differs between systems that use \r\n
        // and \n.
        out().write(System.lineSeparator());
    }

    public void print(boolean b) throws IOException { write(String.valueOf(b)); }
    public void print(char c) throws IOException { write(String.valueOf(c)); }
    public void print(int i) throws IOException { write(String.valueOf(i)); }
    public void print(long l) throws IOException { write(String.valueOf(l)); }
    public void print(float f) throws IOException { write(String.valueOf(f)); }
    public void print(double d) throws IOException { write(String.valueOf(d)); }
    public void print(char[] s) throws IOException { write(s); }
    public void print(String s) throws IOException { write(String.valueOf(s)); }
    public void print(Object o) throws IOException { write(String.valueOf(o)); }
    public void println() throws IOException { newLine(); }
    public void println(boolean b) throws IOException { print(b); newLine(); }
    public void println(char c) throws IOException { print(c); newLine(); }
    public void println(int i) throws IOException { print(i); newLine(); }
    public void println(long l) throws IOException { print(l); newLine(); }
    public void println(float f) throws IOException { print(f); newLine(); }
    public void println(double d) throws IOException { print(d); newLine(); }
    public void println(char[] s) throws IOException { print(s); newLine(); }
    public void println(String s) throws IOException { print(s); newLine(); }
    public void println(Object o) throws IOException { print(o); newLine(); }

    /**
     * On the response form the text has already gone to the target, so clear fails with
     * IOException, while clearBuffer below just does nothing.
     */
    public void clear() throws IOException {
        if (buffer == null) {
            throw new IOException("output already sent");
        }
        buffer.reset();
    }

    public void clearBuffer() throws IOException {
        if (buffer != null) {
            buffer.reset();
        }
    }

    /**
     * A body's buffer is never pushed anywhere; only the response form flushes its target. close
     * only flushes, so the target itself stays open.
     */
    public void flush() throws IOException {
        if (buffer == null) {
            target.flush();
        }
    }

    public void close() throws IOException {
        flush();
    }

    /**
     * Returns 0 because neither form has a fixed-size buffer.
     */
    public int getRemaining() {
        return 0;
    }

    public Reader getReader() {
        return new StringReader(getString());
    }

    public String getString() {
        return buffer == null ? "" : buffer.toString();
    }

    /**
     * Copies the buffer into out without resetting it; the response form writes nothing.
     */
    public void writeOut(Writer out) throws IOException {
        if (buffer != null) {
            buffer.writeTo(out);
        }
    }
}
