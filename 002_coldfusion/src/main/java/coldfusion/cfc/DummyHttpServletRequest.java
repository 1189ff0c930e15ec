/*
 * Stands in for a servlet request whenever a template runs without a client, answering every query
 * from fixed values except for two pieces of state: the attribute map and the character encoding.
 * The one path given at construction serves as request URI, servlet path, translated path and URL.
 * Session, body, async and upgrade calls return null or empty values, or throw, rather than
 * reaching any container.
 */
package coldfusion.cfc;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The request under which the server runs a template outside any client request: a GET of the
 * template's path, with no parameters, headers, cookies, body or session; attributes are kept.
 */
public class DummyHttpServletRequest implements HttpServletRequest {

    /**
     * Returned by getRequestURI, getServletPath, getPathTranslated and getRequestURL; with context
     * path "" and path info null, "/app/index.cfm" gives URI "/app/index.cfm" = "" +
     * "/app/index.cfm" + nothing.
     */
    private final String path;
    /**
     * Only attributes persist across calls; setAttribute with a null value still leaves the name
     * listed by getAttributeNames while getAttribute returns null.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Null until setCharacterEncoding is called; any string is accepted unchecked.
     */
    private String characterEncoding;

    public DummyHttpServletRequest(String path) {
        this.path = path;
    }

    public String getAuthType() { return null; }
    public Cookie[] getCookies() { return null; }
    /**
     * -1 is the servlet convention for an absent date header, as getIntHeader below does for
     * numbers.
     */
    public long getDateHeader(String name) { return -1; }
    public String getHeader(String name) { return null; }
    public Enumeration<String> getHeaders(String name) { return Collections.emptyEnumeration(); }
    public Enumeration<String> getHeaderNames() { return Collections.emptyEnumeration(); }
    public int getIntHeader(String name) { return -1; }
    public String getMethod() { return "GET"; }
    public String getPathInfo() { return null; }
    public String getPathTranslated() { return path; }
    public String getContextPath() { return ""; }
    public String getQueryString() { return null; }
    public String getRemoteUser() { return null; }
    public boolean isUserInRole(String role) { return false; }
    public Principal getUserPrincipal() { return null; }
    public String getRequestedSessionId() { return null; }
    public String getRequestURI() { return path; }
    /**
     * A fresh buffer each call, so a caller appending to it cannot change later results; it holds
     * only the path, no scheme or host.
     */
    public StringBuffer getRequestURL() { return new StringBuffer(path); }
    public String getServletPath() { return path; }
    /**
     * Even with create true no session is made, so code asking for one always gets null.
     */
    public HttpSession getSession(boolean create) { return null; }
    public HttpSession getSession() { return null; }
    public String changeSessionId() { return null; }
    public boolean isRequestedSessionIdValid() { return false; }
    public boolean isRequestedSessionIdFromCookie() { return false; }
    public boolean isRequestedSessionIdFromURL() { return false; }
    public boolean isRequestedSessionIdFromUrl() { return false; }
    public boolean authenticate(HttpServletResponse response) { return false; }
    public void login(String username, String password) { }
    public void logout() { }
    public Collection<Part> getParts() { return Collections.emptyList(); }
    public Part getPart(String name) { return null; }
    /**
     * Protocol upgrade has no connection to act on and always throws.
     */
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) { throw new UnsupportedOperationException(); }
    public Object getAttribute(String name) { return attributes.get(name); }
    public Enumeration<String> getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
    public String getCharacterEncoding() { return characterEncoding; }
    public void setCharacterEncoding(String env) { characterEncoding = env; }
    public int getContentLength() { return -1; }
    public long getContentLengthLong() { return -1; }
    public String getContentType() { return null; }
    /**
     * Body readers get null here but an empty reader from getReader, which is already at end of
     * stream.
     */
    public ServletInputStream getInputStream() { return null; }
    public String getParameter(String name) { return null; }
    public Enumeration<String> getParameterNames() { return Collections.emptyEnumeration(); }
    public String[] getParameterValues(String name) { return null; }
    public Map<String, String[]> getParameterMap() { return Collections.emptyMap(); }
    public String getProtocol() { return "HTTP/1.1"; }
    public String getScheme() { return "http"; }
    public String getServerName() { return null; }
    public int getServerPort() { return -1; }
    public BufferedReader getReader() { return new BufferedReader(new StringReader("")); }
    public String getRemoteAddr() { return null; }
    public String getRemoteHost() { return null; }
    public void setAttribute(String name, Object o) { attributes.put(name, o); }
    public void removeAttribute(String name) { attributes.remove(name); }
    /**
     * No Accept-Language header exists, so the JVM default locale is the only locale reported.
     */
    public Locale getLocale() { return Locale.getDefault(); }
    public Enumeration<Locale> getLocales() { return Collections.enumeration(Collections.singletonList(Locale.getDefault())); }
    public boolean isSecure() { return false; }
    public RequestDispatcher getRequestDispatcher(String p) { return null; }
    public String getRealPath(String p) { return null; }
    public int getRemotePort() { return -1; }
    public String getLocalName() { return null; }
    public String getLocalAddr() { return null; }
    public int getLocalPort() { return -1; }
    public ServletContext getServletContext() { return null; }
    /**
     * isAsyncSupported is false, so each async entry point throws IllegalStateException.
     */
    public AsyncContext startAsync() { throw new IllegalStateException(); }
    public AsyncContext startAsync(ServletRequest request, ServletResponse response) { throw new IllegalStateException(); }
    public boolean isAsyncStarted() { return false; }
    public boolean isAsyncSupported() { return false; }
    public AsyncContext getAsyncContext() { throw new IllegalStateException(); }
    /**
     * Reported as a direct request, so filters mapped only for REQUEST dispatches still match it.
     */
    public DispatcherType getDispatcherType() { return DispatcherType.REQUEST; }
}
