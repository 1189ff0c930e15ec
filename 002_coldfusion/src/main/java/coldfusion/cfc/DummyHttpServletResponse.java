/*
 * Stands in for a servlet response when a template runs with no client: body bytes collect in the
 * caller's ByteArrayOutputStream, while headers, cookies and URL encoding are no-ops. Status,
 * content type and locale are only remembered for their getters. getOutputStream and getWriter
 * each build one object lazily and return it on later calls. Both feed the same buffer: the stream
 * byte by byte, and the writer through a UTF-8 encoder whose text reaches the buffer only when
 * flushBuffer, resetBuffer or reset flushes it.
 */
package coldfusion.cfc;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response of a template the server runs outside any client request: what the template
 * writes goes to the given stream (UTF-8); headers and cookies are dropped.
 */
public class DummyHttpServletResponse implements HttpServletResponse {

    /**
     * Owned by the caller, who reads the body from it after the template finishes; reset and
     * resetBuffer empty it.
     */
    private final ByteArrayOutputStream out;
    private PrintWriter writer;
    private ServletOutputStream stream;
    /**
     * Starts at 200; sendError, sendRedirect (302) and both setStatus overloads overwrite it, and
     * reset restores it.
     */
    private int status = SC_OK;
    private String contentType;
    private Locale locale = Locale.getDefault();

    public DummyHttpServletResponse(ByteArrayOutputStream out) {
        this.out = out;
    }

    public void addCookie(Cookie cookie) { }
    public boolean containsHeader(String name) { return false; }
    public String encodeURL(String url) { return url; }
    public String encodeRedirectURL(String url) { return url; }
    public String encodeUrl(String url) { return url; }
    public String encodeRedirectUrl(String url) { return url; }
    public void sendError(int sc, String msg) { status = sc; }
    public void sendError(int sc) { status = sc; }
    public void sendRedirect(String location) { status = SC_FOUND; }
    public void setDateHeader(String name, long date) { }
    public void addDateHeader(String name, long date) { }
    public void setHeader(String name, String value) { }
    public void addHeader(String name, String value) { }
    public void setIntHeader(String name, int value) { }
    public void addIntHeader(String name, int value) { }
    public void setStatus(int sc) { status = sc; }
    public void setStatus(int sc, String sm) { status = sc; }
    public int getStatus() { return status; }
    public String getHeader(String name) { return null; }
    public Collection<String> getHeaders(String name) { return Collections.emptyList(); }
    public Collection<String> getHeaderNames() { return Collections.emptyList(); }
    public String getCharacterEncoding() { return "UTF-8"; }
    public String getContentType() { return contentType; }

    public ServletOutputStream getOutputStream() {
        if (stream == null) {
            stream = new ServletOutputStream() {
                // Each byte goes straight into out with no buffering, which is why isReady can
                // report true.
                public void write(int b) { out.write(b); }
                public boolean isReady() { return true; }
                public void setWriteListener(WriteListener l) { }
            };
        }
        return stream;
    }

    public PrintWriter getWriter() {
        if (writer == null) {
            // UTF-8 here matches what getCharacterEncoding reports; setCharacterEncoding is
            // ignored, so the encoding never changes.
            writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        }
        return writer;
    }

    public void setCharacterEncoding(String charset) { }
    public void setContentLength(int len) { }
    public void setContentLengthLong(long len) { }
    public void setContentType(String type) { contentType = type; }
    public void setBufferSize(int size) { }
    public int getBufferSize() { return 0; }
    public void flushBuffer() { if (writer != null) writer.flush(); }
    /**
     * Flushing first moves pending writer text into out before the reset clears it; otherwise that
     * text would appear after the reset on a later flush.
     */
    public void resetBuffer() { flushBuffer(); out.reset(); }
    public boolean isCommitted() { return false; }
    public void reset() { flushBuffer(); out.reset(); status = SC_OK; }
    public void setLocale(Locale loc) { locale = loc; }
    public Locale getLocale() { return locale; }
}
