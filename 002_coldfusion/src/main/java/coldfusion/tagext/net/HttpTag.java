/*
 * Implements an HTTP client tag: attribute setters and param callbacks collect one request,
 * doEndTag sends it through Apache HttpClient, and the response is published to the page context
 * as a struct. Query-string, form-field, file, XML, body and header state fills separate fields;
 * createConnection merges them into one request whose body depends on which params were given.
 * connHelper runs the request, reads the status line and headers in createResponse, and reads the
 * body in getUrlContents into memory or a file. Failures become error fields or typed exceptions.
 * Clients come from a named or shared default pool, or are built per call, and release resets
 * every field so a pooled tag instance can be reused.
 */
package coldfusion.tagext.net;

import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.runtime.AdvancedCFException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructBean;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.util.BOMReader;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.util.URLEncoder;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.wddx.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Permission;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.oro.text.regex.MalformedPatternException;

/**
 * Tag handler that also implements BodyTag, so param callbacks run between doStartTag and doEndTag
 * and fill this instance's request state before the request is sent.
 */
public class HttpTag extends GenericTag implements BodyTag {
    private static final String PATCH = "PATCH";
    private static final String TRACE = "TRACE";
    private static final String OPTIONS = "OPTIONS";
    private static final String PUT = "PUT";
    private static final String DELETE = "DELETE";
    private static final String HEAD = "HEAD";
    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String DEFLATE_Q_0 = "deflate;q=0";
    private static final String CLOSE = "close";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String USER_AGENT = "User-Agent";
    private static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
    private static final String AUTHORIZATION = "Authorization";
    private static final String TE = "TE";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String CONNECTION = "Connection";
    /**
     * One permission object shared by every instance and handed out by getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfhttp");
    /**
     * Set once in the static block from the logging service and used for start and finish log
     * lines when _logFlag is on.
     */
    private static Logger httpTagLog;
    /**
     * Stays null unless the boolean system property coldfusion.http.hostnameverifier.browsercompat
     * is true at class load; while null, getHTTPClient leaves the builder's own verifier in place.
     */
    private static X509HostnameVerifier hostnameVerifier;
    /**
     * Methods that carry a form body: setFormData builds multipart and urlencoded data only for
     * these, writes the query string for GET, and drops form fields for any other method.
     */
    private static final Set<String> unsafeMethods = new HashSet<String>(4) {
        private static final long serialVersionUID = 1;

        {
            add(HttpTag.POST);
            add(HttpTag.PUT);
            add(HttpTag.PATCH);
            add(HttpTag.DELETE);
        }
    };
    /**
     * Read by isRedirectable in the non-pooled redirect strategy; it adds GET and HEAD to the
     * unsafe set, so a 302 is followed for POST or PUT but never for OPTIONS or TRACE.
     */
    static final Set<String> redirectMethods = new HashSet<String>(6) {
        private static final long serialVersionUID = 1;

        {
            addAll(HttpTag.unsafeMethods);
            add(HttpTag.GET);
            add(HttpTag.HEAD);
        }
    };
    /**
     * The three proxy properties are read once when the class loads, so later changes to them are
     * not seen; createConnection uses them when no proxy user was given on the tag.
     */
    private static final String SYSTEM_PROXY_SERVER = System.getProperty("http.proxyHost");
    private static final String SYSTEM_PROXY_USER = System.getProperty("http.proxyUser");
    private static final String SYSTEM_PROXY_PASSWORD = System.getProperty("http.proxyPassword");
    /**
     * Guards lazy creation of the static default pool in getPool so concurrent requests build only
     * one.
     */
    private static final Object DEFAULT_POOL_CREATION_LOCK = new Object();
    protected static final int DEF_PORT = 80;
    protected static final int DEF_HTTPS_PORT = 443;
    /**
     * Written to the response content instead of the body whenever a path attribute is set, since
     * the bytes then went to a file.
     */
    protected static final String DEF_FILECONTENT = "A CFHttp.Filecontent variable is not created if a file path is specified.";
    /**
     * Stored as mimetype when the response lacks a parseable Content-Type; isText treats this
     * exact value as text, so such bodies are decoded as strings.
     */
    protected static final String STR_MIMETYPE = "Unable to determine MIME type of file.";
    /**
     * Default of name; getUrlContents builds a query table from the body only when name holds some
     * other value.
     */
    protected static final String STR_NOQUERYSPECIFIED = "__xyzzy__";
    protected static final String BASIC_AUTH = "BASIC";
    protected static final String NTLM_AUTH = "NTLM";

    @Override
    protected Permission getPermission() {
        return tp;
    }

    private boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Multipart boundary: each part opens with "--" plus this value, createConnection closes the
     * body with "--" plus it plus "--", and the same value goes into the Content-Type boundary
     * parameter.
     */
    protected String sep = "-----------------------------7d0d117230764";
    /**
     * True once a form field or file param is added; setXMLData and setBody refuse to run when it
     * is set, and setFormData and setFileName refuse after bXMLData or bBodyData, so those body
     * kinds exclude each other.
     */
    protected boolean bContentParam = false;
    protected boolean bXMLData = false;
    protected boolean bBodyData = false;
    /**
     * Must be true before a POST is sent; createConnection throws MissingHttpParamException
     * otherwise.
     */
    protected boolean HttpParam = false;
    protected String url;
    /**
     * 80 doubles as "no port given": createConnection switches it to 443 for an https url that has
     * no explicit port.
     */
    protected int port = 80;
    protected String method = "get";
    protected String username;
    protected String password;
    protected String authType = "BASIC";
    protected String domain = "";
    protected String ntlmdomain = "";
    protected String workstation = "";
    protected String name = "__xyzzy__";
    protected String columns = "";
    /**
     * Always holds a usable encoding, defaulting to the runtime default, and is used for request
     * encoding; charsetAttr below is set only by the attribute and is what lets an explicit
     * charset win over the response's own.
     */
    protected String charset = RuntimeServiceImpl.getDefaultCharset();
    protected String charsetAttr;
    protected String path;
    protected String file;
    /**
     * Delimiter and text qualifier are passed straight to HttpTable.populate when the body is
     * parsed into a query.
     */
    protected char delimiter = ',';
    protected char textqualifier = '\"';
    protected String proxyserver;
    protected int proxyport = 80;
    protected String proxyUser;
    protected String proxyPassword;
    protected String useragent = "ColdFusion";
    protected boolean throwonerror = false;
    protected boolean redirect = true;
    protected boolean resolveurl = false;
    protected boolean firstrowasheaders = true;
    /**
     * Milliseconds after setTimeout converts the attribute; -1 means unset, and getTimeout then
     * falls back to the request timeout.
     */
    protected int timeout = -1;
    /**
     * Normalised by setGetAsBinary to one of YES, NO, AUTO or NEVER; getUrlContents branches on it
     * to choose the content type.
     */
    protected String getAsBinary = "NO";
    protected String result = null;
    protected String clientcert = null;
    protected String clientcertPassword = null;
    /**
     * Read buffer reused by getFormFileData when copying each file into the request body.
     */
    protected byte[] byFile;
    protected String sFileContent = "";
    protected String sFileEnd = "";
    int iFilelen = 0;
    /**
     * Filled by the catch blocks in connHelper and copied into the response through setAll when no
     * real response was read.
     */
    protected String error_content = "";
    protected String error_status_code = "";
    protected String error_details = "";
    /**
     * Set through parseCompression when compression lists "none"; createConnection then adds
     * deflate;q=0 to Accept-Encoding and TE.
     */
    protected boolean disableDeflate = false;
    /**
     * True from the multipart attribute or from setFileName for any method but PUT;
     * createConnection then sends fileDataInfoArray as a multipart body instead of form_data.
     */
    protected boolean bMultipart = false;
    protected byte[] body_data;
    protected String xml_data;
    protected StringBuilder form_data;
    protected StringBuilder query_string;
    /**
     * One value per header name; setHeader joins repeats with "," or, for Cookie, ";".
     */
    protected Map<String, String> header_data;
    /**
     * Created lazily by setResolveurl and used only when resolveurl is true to rewrite links in a
     * text body.
     */
    protected ResolvePage resolver;
    private long startTime = 0;
    /**
     * Created only while debugging is on, so the debugger can record where the tag was called
     * from.
     */
    private Exception loc;
    protected String multipartSubtype = "form-data";
    protected String compression = "";
    /**
     * Multipart parts and files in the order params arrived; getFormFileData writes the body in
     * exactly this order.
     */
    private List<FileDataInfo> fileDataInfoArray = new ArrayList();
    /**
     * Default pool shared by all tag instances; stays null when pooling is disabled in the runtime
     * settings, and getHTTPClient then builds a client per call.
     */
    private static CFHTTPClientWrapper connectionPool;
    private String pool;
    private boolean usePool = RuntimeServiceImpl.DEFAULT_HTTP_POOLING;

    /**
     * Restores every field to its initial value so a container-pooled instance carries no state
     * into the next use; a field added to the class must also be reset here or it will leak
     * between tag invocations.
     */
    @Override
    public void release() {
        this.bContentParam = false;
        this.bXMLData = false;
        this.bBodyData = false;
        this.HttpParam = false;
        this.url = null;
        this.port = 80;
        this.method = "get";
        this.username = null;
        this.password = null;
        this.authType = "BASIC";
        this.domain = "";
        this.ntlmdomain = "";
        this.workstation = "";
        this.name = "__xyzzy__";
        this.columns = "";
        this.charset = RuntimeServiceImpl.getDefaultCharset();
        this.charsetAttr = null;
        this.path = null;
        this.file = null;
        this.delimiter = ',';
        this.textqualifier = '\"';
        this.proxyserver = null;
        this.proxyport = 80;
        this.proxyUser = null;
        this.proxyPassword = null;
        this.useragent = "ColdFusion";
        this.throwonerror = false;
        this.redirect = true;
        this.resolveurl = false;
        this.firstrowasheaders = true;
        this.timeout = -1;
        this.getAsBinary = "NO";
        this.result = null;
        this.clientcert = null;
        this.clientcertPassword = null;
        this.byFile = null;
        this.sFileContent = "";
        this.sFileEnd = "";
        this.iFilelen = 0;
        this.error_content = "";
        this.error_status_code = "";
        this.error_details = "";
        this.disableDeflate = false;
        this.bMultipart = false;
        this.body_data = null;
        this.xml_data = null;
        this.form_data = null;
        this.query_string = null;
        this.header_data = null;
        this.startTime = 0L;
        this.loc = null;
        this.fileDataInfoArray = new ArrayList();
        this.multipartSubtype = "form-data";
        this.compression = "";
        this.pool = null;
        this.usePool = RuntimeServiceImpl.DEFAULT_HTTP_POOLING;
        super.release();
    }

    /**
     * Convenience for callers outside a page; those usually call runCall, which skips doEndTag's
     * publishing step.
     */
    public HttpTag(String url) {
        this();
        this.url = url;
    }

    public HttpTag() {
    }

    public void setUrl(String o) {
        this.url = o;
    }

    public String getUrl() {
        return this.url;
    }

    public void setPort(int p) {
        this.port = p;
    }

    public int getPort() {
        return this.port;
    }

    public void setMethod(String o) {
        this.method = o;
    }

    public String getMethod() {
        return this.method;
    }

    public void setUsername(String o) {
        this.username = o;
    }

    public String getUsername() {
        return this.username;
    }

    public void setPassword(String o) {
        this.password = o;
    }

    protected String getPassword() {
        return this.password;
    }

    /**
     * Null or empty input keeps the current value; anything else is upper-cased and must be BASIC
     * or NTLM, so "ntlm" is accepted while "digest" throws UnsupportedAuthenticationTypeException.
     */
    public void setAuthType(String o) {
        if (o != null && o.length() > 0) {
            String auth = o.toUpperCase();
            if (!auth.equals("BASIC") && !auth.equals("NTLM")) {
                throw new UnsupportedAuthenticationTypeException();
            }
            this.authType = auth;
        }
    }

    public String getAuthType() {
        return this.authType;
    }

    public void setDomain(String o) {
        this.domain = o;
    }

    protected String getDomain() {
        return this.domain;
    }

    protected String getNtlmdomain() {
        return this.ntlmdomain;
    }

    public void setNtlmdomain(String ntlmdomain) {
        this.ntlmdomain = ntlmdomain;
    }

    public void setWorkstation(String o) {
        this.workstation = o;
    }

    protected String getWorkstation() {
        return this.workstation;
    }

    public void setName(String o) {
        this.name = o;
    }

    public String getName() {
        return this.name;
    }

    public void setColumns(String o) {
        this.columns = o;
    }

    public String getColumns() {
        return this.columns;
    }

    /**
     * Stores the value in both charset and charsetAttr, then checks it by encoding a sample
     * string; an unknown name, or any other failure, becomes InvalidCharacterEncodingException
     * before the request is built.
     */
    public void setCharset(String s) {
        this.charsetAttr = s;
        this.charset = s;
        if (this.charset != null && this.charset.length() > 0) {
            try {
                "hi".getBytes(this.charset);
            } catch (UnsupportedEncodingException e) {
                throw new InvalidCharacterEncodingException(e.getMessage());
            } catch (Throwable t) {
                throw new InvalidCharacterEncodingException(t.getMessage());
            }
        }
    }

    public String getCharset() {
        return this.charset;
    }

    public void setPath(String o) {
        this.path = o;
    }

    public String getPath() {
        return this.path;
    }

    public void setFile(String o) {
        this.file = o;
    }

    public String getFile() {
        return this.file;
    }

    /**
     * Only the first character is kept, so ";;" becomes ';'; an empty string throws
     * StringIndexOutOfBoundsException from charAt.
     */
    public void setDelimiter(String delStr) {
        this.delimiter = delStr.charAt(0);
    }

    public char getDelimiter() {
        return this.delimiter;
    }

    /**
     * Null, empty or a single space all store char 0, which is handed to HttpTable as the
     * qualifier; otherwise the first character is kept.
     */
    public void setTextqualifier(String textqualStr) {
        if (textqualStr == null || textqualStr.equals(" ") || textqualStr.length() == 0) {
            this.textqualifier = (char) 0;
        } else {
            this.textqualifier = textqualStr.charAt(0);
        }
    }

    public char getTextqualifier() {
        return this.textqualifier;
    }

    /**
     * Creates the resolver on first call whatever the flag, so getUrlContents can use it later
     * without a null check.
     */
    public void setResolveurl(boolean o) {
        if (this.resolver == null) {
            this.resolver = new ResolvePage();
        }
        this.resolveurl = o;
    }

    public boolean getResolveurl() {
        return this.resolveurl;
    }

    /**
     * Blank or null values are ignored and the previous proxy host stays; proxy user below follows
     * the same rule, while proxy password is stored as given.
     */
    public void setProxyserver(String o) {
        if (o != null && o.trim().length() != 0) {
            this.proxyserver = o;
        }
    }

    public String getProxyserver() {
        return this.proxyserver;
    }

    public void setProxyport(int p) {
        this.proxyport = p;
    }

    public int getProxyport() {
        return this.proxyport;
    }

    public void setProxyUser(String o) {
        if (o != null && o.trim().length() != 0) {
            this.proxyUser = o;
        }
    }

    public String getProxyUser() {
        return this.proxyUser;
    }

    public void setProxyPassword(String o) {
        this.proxyPassword = o;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public void setUseragent(String ua) {
        this.useragent = ua;
    }

    public String getUseragent() {
        return this.useragent;
    }

    public void setThrowonerror(boolean e) {
        this.throwonerror = e;
    }

    public boolean getThrowonerror() {
        return this.throwonerror;
    }

    public void setRedirect(boolean r) {
        this.redirect = r;
    }

    public boolean getRedirect() {
        return this.redirect;
    }

    public void setFirstRowAsHeaders(boolean b) {
        this.firstrowasheaders = b;
    }

    public boolean getFirstRowAsHeaders() {
        return this.firstrowasheaders;
    }

    /**
     * Converts seconds to milliseconds, for example 30 becomes 30000; zero or negative input is
     * ignored, leaving the previous value or the -1 default.
     */
    public void setTimeout(int t) {
        if (t > 0) {
            this.timeout = 1000 * t;
        }
    }

    public void setMultipart(boolean mp) {
        this.bMultipart = mp;
    }

    /**
     * Whitespace is trimmed and a blank value keeps "form-data"; the subtype becomes "multipart/"
     * plus this in the request Content-Type.
     */
    public void setMultipartType(String type) {
        type = type.trim();
        if (type.length() > 0) {
            this.multipartSubtype = type;
        }
    }

    /**
     * Upper-cases the value and accepts YES, NO, AUTO and NEVER, mapping TRUE to YES and FALSE to
     * NO; any other word throws IllegalAttributeValueException.
     */
    public void setGetAsBinary(String s) {
        this.getAsBinary = s.toUpperCase();
        if (!this.getAsBinary.equals("YES") && !this.getAsBinary.equals("NO") && !this.getAsBinary.equals("AUTO") && !this.getAsBinary.equals("NEVER")) {
            if (this.getAsBinary.equals("TRUE")) {
                this.getAsBinary = "YES";
            } else if (this.getAsBinary.equals("FALSE")) {
                this.getAsBinary = "NO";
            } else {
                throw new IllegalAttributeValueException("CFHTTP", "GETASBINARY", RB.getString(HttpTag.class, "HttpTag.badGetAsBinary"));
            }
        }
    }

    /**
     * Upper-cased here, so doEndTag stores the response under the upper-cased name.
     */
    public void setResult(String s) {
        this.result = s.toUpperCase();
    }

    public void setClientCert(String s) {
        this.clientcert = s;
    }

    public void setClientCertPassword(String s) {
        this.clientcertPassword = s;
    }

    /**
     * A null value is stored as null without parsing; otherwise the trimmed value is scanned by
     * parseCompression.
     */
    public void setCompression(String o) {
        this.compression = o;
        this.disableDeflate = false;
        if (this.compression != null) {
            this.compression = this.compression.trim();
            parseCompression();
        }
    }

    public String getCompression() {
        return this.compression;
    }

    public void setPool(String pool) {
        this.pool = pool;
    }

    public void setUsePool(boolean usePool) {
        this.usePool = usePool;
    }

    /**
     * Counts from the startTime set in doStartTag and reset again in connHelper, so after a
     * request it measures from the moment the connection was opened.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - this.startTime;
    }

    public void disableDeflate() {
        this.disableDeflate = true;
    }

    /**
     * When false, connHelper and createConnection skip their info log lines; nothing else reads
     * it.
     */
    private boolean _logFlag = true;
    private static final Map<Integer, AdvancedCFException> statusVsException;
    public static final BitSet escapedPathBitset;
    private static final char[] hex;

    static {
        // The logger and the optional verifier are fixed for the life of the class, so changing
        // the system property later has no effect.
        httpTagLog = ServiceFactory.getLoggingService().getLogger("coldfusion.http");
        if (Boolean.getBoolean("coldfusion.http.hostnameverifier.browsercompat")) {
            hostnameVerifier = BrowserCompatHostnameVerifier.INSTANCE;
        }

        // exception thrown for each status code when throwonerror is set
        statusVsException = new HashMap<>();
        // Each status maps to a single exception instance created here and thrown as is, so every
        // request that fails with that code throws the same object; codes absent from the map,
        // such as 401, never throw on this path.
        statusVsException.put(300, new HttpTagMultChoiceException());
        statusVsException.put(301, new HttpTagMovedPermException());
        statusVsException.put(302, new HttpTagMovedTempException());
        statusVsException.put(303, new HttpTagSeeOtherException());
        statusVsException.put(304, new HttpTagNotModifiedException());
        statusVsException.put(305, new HttpTagUseProxyException());
        statusVsException.put(400, new HttpTagBadRequestException());
        statusVsException.put(402, new HttpTagPaymentRequiredException());
        statusVsException.put(403, new HttpTagForbiddenException());
        statusVsException.put(404, new HttpTagNotFoundException());
        statusVsException.put(405, new HttpTagBadMethodException());
        statusVsException.put(406, new HttpTagNotAcceptableException());
        statusVsException.put(407, new HttpTagAuthenticationRequiredException());
        statusVsException.put(409, new HttpTagConflictException());
        statusVsException.put(410, new HttpTagGoneException());
        statusVsException.put(411, new HttpTagLengthRequiredException());
        statusVsException.put(412, new HttpTagPreconFailedException());
        statusVsException.put(413, new HttpTagReqEntTooLargeException());
        statusVsException.put(414, new HttpTagReqURLTooLargeException());
        statusVsException.put(415, new HttpTagUnsupportedTypeException());
        statusVsException.put(500, new HttpTagServerErrorException());
        statusVsException.put(501, new HttpTagNotImplException());
        statusVsException.put(502, new HttpTagBadGatewayException());
        statusVsException.put(503, new HttpTagUnavaliableException());
        statusVsException.put(505, new HttpTagVersionException());

        // characters left unescaped in the path part of a URL
        BitSet alphanumChars = new BitSet(128);
        for (int ch = '0'; ch <= '9'; ch++) {
            alphanumChars.set(ch);
        }
        for (int ch = 'A'; ch <= 'Z'; ch++) {
            alphanumChars.set(ch);
        }
        for (int ch = 'a'; ch <= 'z'; ch++) {
            alphanumChars.set(ch);
        }
        BitSet markChars = new BitSet(128);
        markChars.set('_');
        markChars.set('.');
        markChars.set('!');
        markChars.set('~');
        markChars.set('*');
        markChars.set('\'');
        markChars.set('(');
        markChars.set(')');
        escapedPathBitset = new BitSet(128);
        escapedPathBitset.or(alphanumChars);
        escapedPathBitset.or(markChars);
        // '%' is allowed so an already percent-encoded path passes through unchanged instead of
        // being encoded twice, for example "%20" stays "%20".
        escapedPathBitset.set('%');
        escapedPathBitset.set(':');
        escapedPathBitset.set('@');
        escapedPathBitset.set('&');
        escapedPathBitset.set('=');
        escapedPathBitset.set('+');
        escapedPathBitset.set('$');
        escapedPathBitset.set(',');
        escapedPathBitset.set('/');
        escapedPathBitset.set(';');
        escapedPathBitset.set('-');
        // Upper-case digits used by enc, so escapes come out as "%C3", never "%c3".
        hex = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    }

    public void setLogFlag(boolean b) {
        this._logFlag = b;
    }

    /**
     * Splits on "," without trimming the pieces, so "gzip,none" disables deflate but "gzip, none"
     * does not because the piece is " none"; the match itself ignores case.
     */
    private void parseCompression() {
        if (this.compression.length() > 0) {
            String[] compressionEncodings = this.compression.split(",");
            if (compressionEncodings != null && compressionEncodings.length > 0) {
                for (String encoding : compressionEncodings) {
                    if (encoding.equalsIgnoreCase("none")) {
                        disableDeflate();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Records the start time, keeps a stack marker for the debugger, and rejects NTLM with
     * redirect off by throwing InvalidAttributeCombinationException before any body content runs.
     */
    @Override
    public int doStartTag() throws JspException {
        onTagStart();
        this.startTime = System.currentTimeMillis();
        this.header_data = null;
        this.form_data = null;
        this.query_string = null;
        this.fileDataInfoArray = new ArrayList();
        DebuggingService debuggingService = ServiceFactory.getDebuggingService();
        if (debuggingService != null && debuggingService.isEnabled()) {
            this.loc = new Exception();
        }
        if (this.authType.equals("NTLM") && !this.redirect) {
            throw new InvalidAttributeCombinationException();
        }
        return EVAL_BODY_BUFFERED;
    }

    /**
     * Runs the request and maps outcomes: a response with a status in statusVsException throws
     * when throwonerror is set; otherwise headers and body are read. Connection-type failures fill
     * the error fields and throw only when throwonerror is set. The try-with-resources closes the
     * response before the result is returned.
     */
    private HttpTagResponse connHelper() throws URISyntaxException {
        HttpTagResponse resp = null;
        this.startTime = System.currentTimeMillis();
        try (CloseableHttpResponse con = createConnection()) {
            if (this._logFlag) {
                StringBuilder htlInfo = new StringBuilder();
                htlInfo.append("HTTP request completed  {Status Code=");
                htlInfo.append(con.getStatusLine().getStatusCode());
                htlInfo.append(" ,Time taken=");
                htlInfo.append(System.currentTimeMillis() - this.startTime);
                htlInfo.append(" ms}");
                httpTagLog.info(htlInfo.toString());
            }
            // Checked before the body is read, so when throwonerror is on and the status is, say,
            // 404, no content is downloaded.
            if (this.throwonerror) {
                AdvancedCFException e = statusVsException.get(con.getStatusLine().getStatusCode());
                if (e != null) {
                    throw e;
                }
            }
            // Headers are parsed first because getUrlContents needs the mime type from
            // createResponse to decide between text and binary content.
            resp = createResponse(con);
            checkTimeout();
            getUrlContents(con, resp);
            checkTimeout();
        } catch (InterruptedIOException ioe) {
            this.error_status_code = "408 Request Time-out";
            if (this.throwonerror) {
                throw new RequestTimedOutException("cfhttp");
            }
            this.error_content = "Connection Timeout";
        } catch (UnknownHostException ex) {
            this.error_status_code = "Connection Failure.  Status code unavailable.";
            this.error_details = "Unknown host: " + ex.getMessage();
            if (this.throwonerror) {
                throw new HttpConnectionFailureException();
            }
            this.error_content = "Connection Failure";
        } catch (ConnectException e) {
            this.error_status_code = "Connection Failure.  Status code unavailable.";
            this.error_details = "Connect Exception: " + e.getMessage();
            if (this.throwonerror) {
                throw new HttpConnectionFailureException();
            }
            this.error_content = "Connection Failure";
        } catch (NullPointerException e) {
            throw new HttpTagChunkSizeFailureException();
        } catch (QueryFunction.QueryColumnNameException e) {
            throw new QueryFunction.QueryColumnNameException(e.col_name);
        } catch (MissingHttpParamException e) {
            throw new MissingHttpParamException();
        } catch (SQLException e) {
            throw new InvalidColumnsException();
        } catch (IOException e) {
            this.error_status_code = "Connection Failure.  Status code unavailable.";
            this.error_details = "I/O Exception: " + e.getMessage();
            if (this.throwonerror) {
                throw new HttpConnectionFailureException();
            }
            this.error_content = "Connection Failure";
        } catch (IllegalArgumentException e) {
            this.error_status_code = "Connection Failure.  Status code unavailable.";
            this.error_details = "Illegal Argument: " + e.getMessage();
            if (this.throwonerror) {
                throw new HttpConnectionFailureException();
            }
            this.error_content = "Connection Failure";
        } catch (MalformedPatternException e) {
            this.error_status_code = "Connection Failure.  Status code unavailable.";
            this.error_details = "Bad regular expression: " + e.getMessage();
            if (this.throwonerror) {
                throw new HttpConnectionFailureException();
            }
            this.error_content = "Connection Failure";
        }
        // resp is still null after a caught failure before createResponse ran; an empty response
        // is made so the error fields can be copied in.
        if (resp == null) {
            resp = new HttpTagResponse();
        }
        // Error fields are applied only when nothing was read at all; a response with headers
        // keeps its own status even if the body read failed.
        if (resp.content == null && resp.mimetype == null && resp.charset == null && resp.rawheader == null) {
            resp.setAll(this.error_content, this.error_status_code, this.error_details);
        }
        if (resp.charset == null) {
            resp.charset = "";
        }
        if (resp.content == null) {
            resp.content = this.error_content;
        }
        return resp;
    }

    /**
     * Publishes the response struct under the result attribute, or "CFHTTP" when result is empty,
     * then reports to the debugger and monitoring; URISyntaxException is only logged, which leaves
     * no struct in the page.
     */
    @Override
    public int doEndTag() throws JspException {
        checkTimeout();
        try {
            HttpTagResponse resp = connHelper();
            checkTimeout();
            if (this.result != null && this.result.length() > 0) {
                this.pageContext.setAttribute(this.result, new StructBean(resp));
            } else {
                this.pageContext.setAttribute("CFHTTP", new StructBean(resp));
            }
            DebuggingService debuggingService = ServiceFactory.getDebuggingService();
            if (debuggingService != null && debuggingService.getDebugger() != null && debuggingService.isEnabled()) {
                debuggingService.getDebugger().http(this.url, resp, this.loc, this.startTime, System.currentTimeMillis());
            }
            // Monitoring gets the method and multipart subtype upper-cased together with the url
            // and the status string such as "200 OK".
            List<TagAttribute> tagAttributes = captureAttributes(Arrays.asList("method", "url", "multipart", "status_code"), Arrays.asList(convertUpperCase(this.method), this.url, convertUpperCase(this.multipartSubtype), resp.getStatuscode()));
            onTagEnd(tagAttributes);
        } catch (URISyntaxException e) {
            httpTagLog.error(e);
        }
        return EVAL_PAGE;
    }

    /**
     * Returns the upper-cased method, or the empty string unchanged; method must not be null.
     */
    private String upperCaseHttpMethod() {
        String httpMethod = "";
        if (!this.method.isEmpty()) {
            httpMethod = this.method.toUpperCase();
        } else {
            httpMethod = this.method;
        }
        return httpMethod;
    }

    /**
     * Sends the request and returns the response without storing it in the page, for callers that
     * build the tag in code.
     */
    public HttpTagResponse runCall() throws JspException, URISyntaxException {
        return connHelper();
    }

    public void setHttpParam(boolean b) {
        this.HttpParam = b;
    }

    /**
     * Appends one key=value pair, adding '&' before every pair but the first, so calls (a,1) then
     * (b,2) give "a=1&b=2".
     */
    protected void setQueryString(String key, String value, boolean encoded) {
        if (this.query_string == null) {
            this.query_string = new StringBuilder();
        } else {
            this.query_string.append('&');
        }
        encodeQueryString(key, encoded);
        this.query_string.append('=');
        encodeQueryString(value, encoded);
    }

    /**
     * When encoded is false the text is appended raw, so the caller must already have escaped it;
     * encoding uses the tag charset when set.
     */
    protected void encodeQueryString(String value, boolean encoded) {
        if (encoded) {
            try {
                this.query_string.append(this.charset != null && this.charset.length() != 0 ? URLEncoder.encode(value, this.charset, true) : URLEncoder.encode(value, true));
                return;
            } catch (UnsupportedEncodingException e) {
                throw new InvalidCharacterEncodingException(e.getMessage());
            }
        }
        this.query_string.append(value);
    }

    protected StringBuilder getQueryString() {
        return this.query_string;
    }

    /**
     * Registers a file param; its bytes are not read here but later by getFormFileData. For PUT
     * only a Content-Type header is set and the raw file becomes the whole body; for other methods
     * a multipart part header is built and multipart is switched on. The mime type comes from the
     * servlet context when none was given.
     */
    protected void setFileName(String name, String file, String mimeType) {
        if (this.bXMLData || this.bBodyData) {
            throw new InvalidHttpParamException();
        }
        this.bContentParam = true;
        ByteArrayOutputStream form_file_data = new ByteArrayOutputStream(256);
        File fileObj = VFSFileFactory.getFileObject(file);
        FileDataInfo mInfo = new FileDataInfo("File", name, form_file_data, file);
        this.fileDataInfoArray.add(mInfo);
        if (mimeType == null) {
            mimeType = this.pageContext.getServletContext().getMimeType(file);
        }
        // PUT keeps bMultipart untouched and leaves form_file_data empty, so createConnection
        // sends just the file bytes through its last branch.
        if (PUT.equalsIgnoreCase(this.method)) {
            if (mimeType != null) {
                setHeader(CONTENT_TYPE, mimeType);
                return;
            }
            return;
        }
        this.bMultipart = true;
        // Writes the part header up to the filename; the file bytes and a trailing CRLF are
        // appended by getFormFileData in list order.
        String cdHeader = "--" + this.sep + "\r\n" + "Content-Disposition: form-data; name=\"";
        String fileName = fileObj.getName();
        // Name and file name are written in the tag charset, falling back to the platform default
        // if that charset is rejected.
        try {
            form_file_data.write(cdHeader.getBytes(this.charset), 0, cdHeader.getBytes(this.charset).length);
            form_file_data.write(name.getBytes(this.charset), 0, name.getBytes(this.charset).length);
            form_file_data.write("\"; filename=\"".getBytes(this.charset), 0, "\"; filename=\"".getBytes(this.charset).length);
            form_file_data.write(fileName.getBytes(this.charset), 0, fileName.getBytes(this.charset).length);
        } catch (UnsupportedEncodingException e) {
            form_file_data.write(cdHeader.getBytes(), 0, cdHeader.getBytes().length);
            form_file_data.write(name.getBytes(), 0, name.getBytes().length);
            form_file_data.write("\"; filename=\"".getBytes(), 0, "\"; filename=\"".getBytes().length);
            form_file_data.write(fileName.getBytes(), 0, fileName.getBytes().length);
        }
        form_file_data.write("\"\r\n".getBytes(), 0, "\"\r\n".getBytes().length);
        if (mimeType != null) {
            String ct = CONTENT_TYPE + ": " + mimeType + "\r\n";
            form_file_data.write(ct.getBytes(), 0, ct.length());
        }
        form_file_data.write("\r\n".getBytes(), 0, "\r\n".getBytes().length);
    }

    /**
     * For GET the field goes to the query string; for POST, PUT, PATCH and DELETE it is stored
     * twice, as a multipart part in fileDataInfoArray and as a urlencoded pair in form_data, and
     * createConnection later sends one of them depending on bMultipart. Other methods drop the
     * field.
     */
    protected void setFormData(String key, String value, boolean encode) {
        if (this.bXMLData || this.bBodyData) {
            throw new InvalidHttpParamException();
        }
        this.bContentParam = true;
        if (GET.equalsIgnoreCase(this.method)) {
            setQueryString(key, value, encode);
        } else if (unsafeMethods.contains(this.method.toUpperCase())) {
            ByteArrayOutputStream form_file_data = new ByteArrayOutputStream(value.length() + 60);
            FileDataInfo mInfo = new FileDataInfo("FormField", this.name, form_file_data, null);
            this.fileDataInfoArray.add(mInfo);
            if (this.form_data == null) {
                this.form_data = new StringBuilder();
            } else {
                this.form_data.append('&');
            }
            try {
                // Each text part declares text/plain with the tag charset, so the receiver decodes
                // the value with the same charset used to write it.
                String cdHeader = "--" + this.sep + "\r\n" + "Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n" + CONTENT_TYPE + ": text/plain; charset=" + this.charset + "\r\n" + "\r\n";
                try {
                    form_file_data.write(cdHeader.getBytes(this.charset), 0, cdHeader.getBytes(this.charset).length);
                    form_file_data.write(value.getBytes(this.charset), 0, value.getBytes(this.charset).length);
                } catch (UnsupportedEncodingException e) {
                    form_file_data.write(cdHeader.getBytes(), 0, cdHeader.getBytes().length);
                    form_file_data.write(value.getBytes(), 0, value.getBytes().length);
                }
                form_file_data.write("\r\n".getBytes(), 0, "\r\n".getBytes().length);
                // The urlencoded copy escapes key and value only when encode is true, for example
                // "a b" becomes "a+b" or "a%20b" depending on URLEncoder.
                if (encode) {
                    this.form_data.append(this.charset != null && this.charset.length() != 0 ? URLEncoder.encode(key, this.charset) : URLEncoder.encode(key));
                } else {
                    this.form_data.append(key);
                }
                this.form_data.append('=');
                if (encode) {
                    this.form_data.append(this.charset != null && this.charset.length() != 0 ? URLEncoder.encode(value, this.charset) : URLEncoder.encode(value));
                } else {
                    this.form_data.append(value);
                }
            } catch (UnsupportedEncodingException e) {
                throw new InvalidCharacterEncodingException(e.getMessage());
            }
        }
    }

    /**
     * Builds a Cookie header from one pair; setHeader then joins further cookies with ";" into a
     * single header.
     */
    protected void setCookie(String key, String value, boolean encoded) {
        if (encoded) {
            value = URLEncoder.encode(value);
        }
        setHeader("Cookie", key + "=" + value);
    }

    /**
     * A CGI param is just a header whose value may be URL-encoded.
     */
    protected void setCGI(String key, String value, boolean encode) {
        setHeader(key, value, encode);
    }

    /**
     * Only one XML or body param is allowed, and it cannot be mixed with form or file params; a
     * second one throws DuplicateHttpParamException, a mix throws InvalidHttpParamException.
     */
    protected void setXMLData(String data) {
        if (this.bXMLData || this.bBodyData) {
            throw new DuplicateHttpParamException();
        }
        if (this.bContentParam) {
            throw new InvalidHttpParamException();
        }
        this.bXMLData = true;
        this.xml_data = data;
    }

    /**
     * Strings and other objects are turned into bytes with the tag charset, while a byte array is
     * kept as given; other objects go through Cast._String first.
     */
    protected void setBody(Object body) throws UnsupportedEncodingException {
        if (this.bXMLData || this.bBodyData) {
            throw new DuplicateHttpParamException();
        }
        if (this.bContentParam) {
            throw new InvalidHttpParamException();
        }
        this.bBodyData = true;
        if (body instanceof String) {
            this.body_data = ((String) body).getBytes(this.charset);
        } else if (body instanceof byte[]) {
            this.body_data = (byte[]) body;
        } else {
            this.body_data = Cast._String(body).getBytes(this.charset);
        }
    }

    protected void setHeaderParam(String key, String value) {
        setHeader(key, value, false);
    }

    protected void setHeader(String key, String value) {
        setHeader(key, value, false);
    }

    /**
     * Content-Length is dropped because the entity supplies the length, and Content-Type is
     * normalised to one spelling so the containsKey checks in createConnection find it. A repeated
     * name is joined, so Accept "a" then "b" gives "a,b" and two cookies give "x=1;y=2".
     */
    private void setHeader(String key, String value, boolean encode) {
        if (key.equalsIgnoreCase("content-length")) {
            return;
        }
        if (key.equalsIgnoreCase(CONTENT_TYPE)) {
            key = CONTENT_TYPE;
        }
        String delimiter = ",";
        if (this.header_data == null) {
            this.header_data = new HashMap();
        }
        if (encode) {
            try {
                if (this.charset == null || this.charset.length() == 0) {
                    value = URLEncoder.encode(value);
                } else {
                    value = URLEncoder.encode(value, this.charset);
                }
            } catch (UnsupportedEncodingException e) {
                throw new InvalidCharacterEncodingException(e.getMessage());
            }
        }
        if (key.equalsIgnoreCase("Cookie")) {
            delimiter = ";";
        }
        if (this.header_data.containsKey(key)) {
            value = this.header_data.get(key) + delimiter + value;
        }
        this.header_data.put(key, value);
    }

    /**
     * Builds and executes the request from the collected state: completes the url, sets
     * authentication and proxy credentials, copies headers, picks the body, then runs it through
     * getHTTPClient. It writes back into url, port, domain and the proxy fields, so it should run
     * once per tag use.
     */
    protected CloseableHttpResponse createConnection() throws IOException, URISyntaxException {
        if (POST.equalsIgnoreCase(this.method) && !this.HttpParam) {
            throw new MissingHttpParamException();
        }
        if (this.query_string != null) {
            if (!this.url.contains("?")) {
                this.url += "?";
            } else if (!this.url.endsWith("&") && !this.url.endsWith("?")) {
                this.url += "&";
            }
            this.url += this.query_string.toString();
        }
        String httpPrefix = "http://";
        String colonDoubleSlash = "://";
        if (!this.url.startsWith(httpPrefix) && this.url.indexOf(colonDoubleSlash) == -1) {
            this.url = httpPrefix + this.url;
        }
        checkTimeout();
        // The port search starts after the host; a bracketed IPv6 host starts it after "]" so the
        // colons inside the address are not read as a port.
        int specstart = this.url.indexOf("]") != -1 ? this.url.indexOf("]") + 1 : this.url.indexOf(colonDoubleSlash) + 3;
        String httpsPrefix = "https://";
        boolean isHTTPs = this.url.startsWith(httpsPrefix);
        boolean portNotGiven = this.url.indexOf(":", specstart) == -1;
        if (isHTTPs && portNotGiven && this.port == 80) {
            this.port = 443;
        }
        if (((!isHTTPs && this.port != 80) || (isHTTPs && this.port != 443)) && portNotGiven) {
            int index = this.url.indexOf("/", specstart);
            if (index != -1) {
                this.url = this.url.substring(0, index) + ":" + this.port + this.url.substring(index, this.url.length());
            } else {
                this.url += ":" + this.port;
            }
        }
        if (this._logFlag) {
            StringBuilder htlInfo = new StringBuilder();
            htlInfo.append("Starting HTTP request {URL='");
            htlInfo.append(this.url);
            htlInfo.append("', method='");
            htlInfo.append(this.method);
            htlInfo.append("'}");
            httpTagLog.info(htlInfo.toString());
        }
        HttpClientContext context = null;
        // NTLM credentials go into a fresh context only when both username and password are set;
        // domain falls back to ntlmdomain when empty.
        if (this.authType.equals("NTLM") && this.username != null && this.password != null) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            if (this.domain == null || this.domain.isEmpty()) {
                this.domain = this.ntlmdomain;
            }
            credsProvider.setCredentials(AuthScope.ANY, new NTCredentials(this.username, this.password, this.workstation, this.domain));
            context = HttpClientContext.create();
            context.setCredentialsProvider(credsProvider);
        }
        if (this.proxyserver != null && this.proxyUser != null && this.proxyPassword != null) {
            if (context != null) {
                context.getCredentialsProvider().setCredentials(new AuthScope(this.proxyserver, this.proxyport), new UsernamePasswordCredentials(this.proxyUser, this.proxyPassword));
            } else {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(this.proxyUser, this.proxyPassword));
                context = HttpClientContext.create();
                context.setCredentialsProvider(credsProvider);
            }
        }
        CloseableHttpResponse response = null;
        // Percent-encodes the path before the URL is parsed, so spaces or non-ASCII characters in
        // the path do not make new URL fail.
        this.url = encodePathPart(this.url);
        // Without query params the url's own query goes through URLEncoder.encodeURLQueryString;
        // when query_string exists it was built by encodeQueryString, so the url is used
        // unchanged.
        URL urlWithEncodedQueryString = new URL(this.query_string != null ? this.url : URLEncoder.encodeURLQueryString(this.url, this.charset));
        if (urlWithEncodedQueryString.getPort() == urlWithEncodedQueryString.getDefaultPort()) {
            try {
                this.url = this.url.replace(urlWithEncodedQueryString.getHost() + ":" + urlWithEncodedQueryString.getPort(), urlWithEncodedQueryString.getHost());
                urlWithEncodedQueryString = new URL(this.query_string != null ? this.url : URLEncoder.encodeURLQueryString(this.url, this.charset));
            } catch (Exception e) {
            }
        }
        HttpUriRequest request = getHttpRequestObject(urlWithEncodedQueryString.toExternalForm());
        // Added to header_data before the copy loop below, so both headers reach this request.
        if (this.disableDeflate) {
            setHeader("Accept-Encoding", "deflate;q=0");
            setHeader(TE, "deflate;q=0");
        }
        if (this.header_data != null) {
            for (Map.Entry<String, String> entry : this.header_data.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }
            // Header params may supply User-Agent themselves; only when they don't is the tag's
            // user agent set.
            if (this.header_data.get("User-Agent") == null) {
                request.setHeader("User-Agent", this.useragent);
            }
        }
        // A path ending in .json or .xml gets a matching Accept header, set after the copy loop,
        // so it replaces any Accept header param.
        if (urlWithEncodedQueryString.getPath().endsWith(".json")) {
            request.setHeader("Accept", "application/json; charset=UTF-8");
        } else if (urlWithEncodedQueryString.getPath().endsWith(".xml")) {
            request.setHeader("Accept", "application/xml, text/xml; charset=UTF-8");
        }
        checkTimeout();
        if (this.header_data == null && this.useragent != null) {
            request.setHeader("User-Agent", this.useragent);
        }
        // Basic credentials are sent up front on the first request, encoded with the tag charset,
        // instead of waiting for a challenge.
        if (this.authType.equals("BASIC") && this.username != null && this.password != null) {
            request.setHeader(AUTHORIZATION, "Basic " + Base64Encoder.encode((this.username + ":" + this.password).getBytes(this.charset)));
        }
        // A proxy header is added when the tag or the system property names a proxy; without a tag
        // proxy user the system user and password are used, and a user with no password is sent as
        // the user name alone.
        if (this.proxyserver != null || SYSTEM_PROXY_SERVER != null) {
            if (this.proxyUser == null) {
                this.proxyUser = SYSTEM_PROXY_USER;
                this.proxyPassword = SYSTEM_PROXY_PASSWORD;
            }
            if (this.proxyUser != null) {
                String auth = this.proxyPassword == null ? this.proxyUser : this.proxyUser + ":" + this.proxyPassword;
                request.setHeader(PROXY_AUTHORIZATION, "Basic " + Base64Encoder.encode(auth.getBytes(this.charset)));
            }
        }
        // Body precedence: multipart parts with the closing boundary, then urlencoded form data,
        // then XML, then the raw body, then non-multipart files such as a PUT upload. Content-Type
        // is filled in for form and XML bodies only when no header param gave one.
        byte[] data_bytes = null;
        if (this.bMultipart) {
            if (this.fileDataInfoArray != null && this.fileDataInfoArray.size() > 0) {
                this.sFileEnd = "--" + this.sep + "--\r\n";
                data_bytes = getFormFileData(this.sFileEnd.getBytes());
                String mimeType = "multipart/" + this.multipartSubtype;
                request.setHeader(CONTENT_TYPE, mimeType + "; boundary=" + this.sep);
            }
        } else if (this.form_data != null) {
            data_bytes = this.form_data.toString().getBytes(this.charset);
            if (this.header_data == null || !this.header_data.containsKey(CONTENT_TYPE)) {
                request.setHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");
            }
        } else if (this.bXMLData) {
            if (this.xml_data != null) {
                data_bytes = this.xml_data.getBytes(this.charset);
                if (this.header_data == null || !this.header_data.containsKey(CONTENT_TYPE)) {
                    request.setHeader(CONTENT_TYPE, "text/xml; charset=" + this.charset);
                }
            }
        } else if (this.bBodyData) {
            if (this.body_data != null) {
                data_bytes = this.body_data;
            }
        } else if (this.fileDataInfoArray != null && this.fileDataInfoArray.size() > 0) {
            data_bytes = getFormFileData(null);
        }
        // Methods that carry an entity always get one, empty when no body was chosen.
        ByteArrayEntity bytedata = data_bytes != null ? new ByteArrayEntity(data_bytes) : new ByteArrayEntity(new byte[0]);
        if (request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(bytedata);
        }
        if (context == null) {
            context = HttpClientContext.create();
        }
        CloseableHttpClient client = getHTTPClient(context);
        if (this.header_data != null && this.header_data.containsKey(CONNECTION)) {
            request.setHeader(CONNECTION, this.header_data.get(CONNECTION));
        }
        // A request that outlived the page's request timeout is closed and reported as
        // RequestTimedOutException even if the server answered.
        response = client.execute(request, context);
        if (RequestMonitor.isRequestTimedOut()) {
            response.close();
            throw new RequestTimedOutException(tagNameFromClass());
        }
        return response;
    }

    /**
     * Maps the method name, in any case, to a request class; GET with a body param uses
     * GetRequestWithEntity so the body can be sent, and an unknown method name returns null.
     */
    private HttpUriRequest getHttpRequestObject(String url) {
        HttpUriRequest request = null;
        switch (this.method.toUpperCase()) {
            case "GET":
                request = this.bBodyData ? new GetRequestWithEntity(url) : new HttpGet(url);
                break;
            case "POST":
                request = new HttpPost(url);
                break;
            case "HEAD":
                request = new HttpHead(url);
                break;
            case "DELETE":
                request = new CustomHttpDelete(url);
                break;
            case "PUT":
                request = new HttpPut(url);
                break;
            case "OPTIONS":
                request = new HttpOptions(url);
                break;
            case "TRACE":
                request = new HttpTrace(url);
                break;
            case "PATCH":
                request = new HttpPatch(url);
                break;
        }
        return request;
    }

    /**
     * With a pool, per-request choices travel as context attributes and a request config, and the
     * pooled client is returned; otherwise a new client is built for this call with its own
     * redirect, timeout, certificate and proxy settings.
     */
    private CloseableHttpClient getHTTPClient(HttpClientContext context) {
        CFHTTPClientWrapper connPool = this.usePool ? getPool() : null;
        if (connPool != null) {
            if (this.redirect) {
                context.setAttribute("redirect", Boolean.TRUE);
            }
            if ("NTLM".equals(this.authType)) {
                context.setAttribute("ntlm", Boolean.TRUE);
            }
            if (this.clientcert != null) {
                context.setAttribute("clientcert", this.clientcert);
                context.setAttribute("clientcertpassword", this.clientcertPassword);
            }
            RequestConfig.Builder requestConfigBuilder = null;
            int timeout = getTimeout();
            // A zero timeout means neither the attribute nor the request timeout gave a limit, so
            // no connect or socket timeout is set.
            if (timeout > 0) {
                requestConfigBuilder = RequestConfig.custom();
                requestConfigBuilder.setConnectTimeout(timeout).setSocketTimeout(timeout);
            }
            if (this.proxyserver != null) {
                HttpHost proxy = new HttpHost(this.proxyserver, this.proxyport);
                if (requestConfigBuilder == null) {
                    requestConfigBuilder = RequestConfig.custom();
                }
                requestConfigBuilder.setProxy(proxy);
            }
            if (requestConfigBuilder != null) {
                context.setRequestConfig(requestConfigBuilder.build());
            }
            return connPool.getHttpClient();
        }
        HttpClientBuilder httpBuilder = HttpClientBuilder.create();
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        // NTLM keeps the builder's default redirect handling; every other auth type gets a
        // strategy that honours the redirect attribute.
        if (!this.authType.equals(NTLM_AUTH)) {
            httpBuilder.setRedirectStrategy(new DefaultRedirectStrategy() {
                @Override
                public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
                    if (response == null) {
                        throw new IllegalArgumentException("HTTP response may not be null");
                    }
                    if (!HttpTag.this.redirect) {
                        return false;
                    }
                    int statusCode = response.getStatusLine().getStatusCode();
                    String method = request.getRequestLine().getMethod();
                    // Worked cases: 301 or 307 is followed only for GET or HEAD, so a POST getting
                    // 307 returns that status to the page; 302 is followed for methods in
                    // redirectMethods when a Location header exists; 303 is always followed.
                    switch (statusCode) {
                        case 301:
                        case 307:
                            return method.equalsIgnoreCase(HttpTag.GET) || method.equalsIgnoreCase(HttpTag.HEAD);
                        case 302:
                            Header locationHeader = response.getFirstHeader("location");
                            return isRedirectable(method) && locationHeader != null;
                        case 303:
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                protected boolean isRedirectable(String method) {
                    return HttpTag.redirectMethods.contains(method.toUpperCase());
                }
            });
            setHeader(CONNECTION, CLOSE);
        }
        // The client neither stores nor replays cookies, so only Cookie headers set through params
        // are sent.
        requestConfigBuilder.setCookieSpec("ignoreCookies");
        int timeout = getTimeout();
        if (timeout > 0) {
            requestConfigBuilder.setConnectTimeout(timeout).setSocketTimeout(timeout);
        }
        // The client certificate path is read as a PKCS12 keystore by getSSLContext each time a
        // non-pooled client is built.
        if (this.clientcert != null) {
            SSLConnectionSocketFactory sslf = new SSLConnectionSocketFactory(getSSLContext(new File(this.clientcert), this.clientcertPassword));
            httpBuilder.setSSLSocketFactory(sslf);
        }
        if (this.proxyserver != null) {
            HttpHost proxy = new HttpHost(this.proxyserver, this.proxyport);
            requestConfigBuilder.setProxy(proxy);
        }
        if (hostnameVerifier != null) {
            httpBuilder.setHostnameVerifier(hostnameVerifier);
        }
        // useSystemProperties lets standard JVM networking properties apply on top of the explicit
        // config built here.
        return httpBuilder.setDefaultRequestConfig(requestConfigBuilder.build()).useSystemProperties().build();
    }

    /**
     * A named pool must be a CFHTTPClientWrapper stored in the page context under that name; a
     * closed wrapper and any other object each throw IllegalAttributeValueException. Without a
     * name the static default pool is created on first use.
     */
    private CFHTTPClientWrapper getPool() {
        if (this.pool != null) {
            Object poolWrapperObj = this.pageContext.getAttribute(this.pool);
            if (poolWrapperObj != null && (poolWrapperObj instanceof CFHTTPClientWrapper)) {
                CFHTTPClientWrapper poolWrapper = (CFHTTPClientWrapper) poolWrapperObj;
                if (poolWrapper.isClosed()) {
                    throw new IllegalAttributeValueException("CFHTTP", "POOL", RB.getString(HttpTag.class, "HttpTag.PoolClosedAlready"));
                }
                return poolWrapper;
            }
            throw new IllegalAttributeValueException("CFHTTP", "POOL", RB.getString(HttpTag.class, "HttpTag.InvalidPool"));
        }
        // Checked once outside the lock and again inside createDefaultPool, so threads racing here
        // create only one pool.
        if (connectionPool == null) {
            synchronized (DEFAULT_POOL_CREATION_LOCK) {
                createDefaultPool(ServiceFactory.getRuntimeService().getHttpPoolingSettings());
            }
        }
        return connectionPool;
    }

    static CFHTTPClientWrapper getDefaultPool() {
        return connectionPool;
    }

    /**
     * Combines the attribute and the request timeout, both in milliseconds: attribute 30000 and
     * request timeout 10 seconds give 10000; with no attribute the request timeout is used; with
     * neither the result is 0.
     */
    private int getTimeout() {
        long ret = 0;
        long requestTimeout = RequestMonitor.getRequestTimeout() * 1000L;
        if (this.timeout > 0) {
            ret = this.timeout;
            if (requestTimeout > 0) {
                ret = Math.min(this.timeout, requestTimeout);
            }
        } else if (requestTimeout > 0) {
            ret = requestTimeout;
        }
        // Without a page context the attribute alone decides, so 30000 stays 30000 even when a
        // request timeout exists.
        if (this.pageContext == null && this.timeout > 0) {
            ret = this.timeout;
        }
        return (int) ret;
    }

    /**
     * Builds the response from the status line and headers, for example statuscode "200 OK";
     * charset comes from the Content-Type parameter and stays null when absent.
     */
    protected HttpTagResponse createResponse(HttpResponse httpResponse) throws IOException {
        HttpTagResponse res = new HttpTagResponse();
        res.statuscode = String.valueOf(httpResponse.getStatusLine().getStatusCode()) + " " + httpResponse.getStatusLine().getReasonPhrase();
        String mimeType = null;
        if (httpResponse.getFirstHeader("content-type") != null) {
            mimeType = httpResponse.getFirstHeader("content-type").getValue();
        }
        if (mimeType != null) {
            try {
                MimeType t = new MimeType(mimeType);
                res.charset = t.getParameter("charset");
                res.mimetype = t.getBaseType();
            } catch (MimeTypeParseException e) {
                res.mimetype = "Unable to determine MIME type of file.";
            }
        } else {
            res.mimetype = "Unable to determine MIME type of file.";
        }
        // The raw header text starts with the status line, such as "HTTP/1.1 200 OK", then one
        // "Name: value" line per header, each ended by CRLF.
        res.putRawHeader(String.valueOf(httpResponse.getStatusLine().getProtocolVersion().toString()) + " " + httpResponse.getStatusLine().getStatusCode() + " " + httpResponse.getStatusLine().getReasonPhrase());
        // Three synthetic entries hold the version, numeric status and reason, next to the real
        // headers added below.
        res.setHeader("Http_Version", httpResponse.getStatusLine().getProtocolVersion().toString());
        res.setHeader("Status_Code", Integer.toString(httpResponse.getStatusLine().getStatusCode()));
        res.setHeader("Explanation", httpResponse.getStatusLine().getReasonPhrase());
        HeaderIterator iterator = httpResponse.headerIterator();
        while (iterator.hasNext()) {
            Header temp = (Header) iterator.next();
            res.setHeader(temp.getName(), temp.getValue());
            res.putRawHeader(temp.getName(), temp.getValue());
        }
        return res;
    }

    /**
     * Copies the body to memory, or to a file when path is set, then decides what content the
     * response holds. A missing entity is replaced by an empty one so the read loop still runs.
     */
    protected void getUrlContents(HttpResponse httpResponse, HttpTagResponse res) throws MalformedPatternException, SQLException, IOException {
        if (httpResponse.getEntity() == null) {
            byte[] b = new byte[0];
            ByteArrayEntity x = new ByteArrayEntity(b);
            httpResponse.setEntity(x);
        }
        BufferedInputStream in = new BufferedInputStream(httpResponse.getEntity().getContent());
        ByteArrayOutputStream baos = null;
        BufferedOutputStream out = null;
        if (this.path == null) {
            baos = new ByteArrayOutputStream();
            out = new BufferedOutputStream(baos);
        } else {
            if (this.file == null) {
                String revUrl = new StringBuffer(this.url.indexOf("?foo=") == -1 ? this.url : this.url.substring(0, this.url.indexOf("?foo="))).reverse().toString();
                String revfileString = revUrl.substring(0, revUrl.indexOf(47));
                if (revfileString.length() == 0) {
                    revfileString = revUrl.substring(1, revUrl.indexOf(47, 1));
                }
                this.file = new StringBuffer(revfileString).reverse().toString();
            }
            out = new BufferedOutputStream(VFSFileFactory.getOutputStream(VFSFileFactory.getFileObject(this.path, this.file)));
        }
        try {
            long length = -1;
            if (httpResponse.getEntity() != null) {
                length = httpResponse.getEntity().getContentLength();
            }
            // Unknown length reads to end of stream; timeout is checked before every 4096-byte chunk
            // so a slow download stops when the request times out.
            if (length == -1) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int num = in.read(buffer, 0, 4096);
                    if (num == -1) {
                        break;
                    }
                    checkTimeout();
                    out.write(buffer, 0, num);
                }
            } else {
                byte[] buffer = new byte[4096];
                int count = 0;
                while (true) {
                    int num = in.read(buffer, 0, 4096);
                    // With a known length the loop also stops once the running count is past that
                    // length, so a server sending more than it announced is cut off after the first
                    // chunk beyond it.
                    if (num == -1 || count > length) {
                        break;
                    }
                    count += num;
                    checkTimeout();
                    out.write(buffer, 0, num);
                }
            }
            in.close();
            out.flush();
        } finally {
            out.close();
        }
        // Binary choice: YES gives bytes; NEVER or a text mime type gives a decoded string; AUTO
        // with non-text gives bytes; NO with non-text gives the ByteArrayOutputStream itself.
        if (!isEmpty(this.path)) {
            res.content = DEF_FILECONTENT;
        } else {
            Object content = null;
            if (this.getAsBinary.equals("YES")) {
                content = baos.toByteArray();
            } else if (this.getAsBinary.equals("NEVER") || res.isText()) {
                String page = getResponseContent(res, baos);
                if (this.resolveurl) {
                    String resolveTo = this.url;
                    page = this.resolver.resolve(page, resolveTo);
                }
                // A name attribute turns a text body into a query table, using the columns
                // attribute as header names when given.
                if (!STR_NOQUERYSPECIFIED.equals(this.name)) {
                    HttpTable table = new HttpTable();
                    if (this.columns != null && this.columns.length() != 0) {
                        table.populate(page, this.delimiter, this.textqualifier, split(this.columns, ","), this.firstrowasheaders);
                    } else {
                        table.populate(page, this.delimiter, this.textqualifier, this.firstrowasheaders);
                    }
                    this.pageContext.setAttribute(this.name, table);
                }
                content = page;
            } else if (this.getAsBinary.equals("AUTO")) {
                content = baos.toByteArray();
            } else {
                content = baos;
            }
            checkTimeout();
            res.content = content;
        }
    }

    /**
     * Charset precedence is the tag attribute, then the response's charset, then the tag default.
     * For UTF-8 or UTF-16 a leading byte-order mark is skipped; with no charset the mark itself
     * chooses the decoding, else the platform default is used.
     */
    private String getResponseContent(HttpTagResponse res, ByteArrayOutputStream baos) throws UnsupportedEncodingException {
        String page = null;
        String charsetToUse = null;
        if (this.charsetAttr != null && this.charsetAttr.length() > 0) {
            charsetToUse = this.charsetAttr;
        } else if (res.getCharset() != null) {
            charsetToUse = res.getCharset();
        } else if (this.charset != null && this.charset.length() > 0) {
            charsetToUse = this.charset;
        }
        byte[] byteContent = baos.toByteArray();
        if (charsetToUse != null) {
            if (!charsetToUse.equalsIgnoreCase("utf8") && !charsetToUse.equalsIgnoreCase("utf-8")) {
                if (charsetToUse.equalsIgnoreCase("utf16") || charsetToUse.equalsIgnoreCase("utf-16")) {
                    if (bytesStartWith(byteContent, BOMReader.UTF16LE_BOM)) {
                        page = new String(byteContent, BOMReader.UTF16LE_BOM.length, byteContent.length - BOMReader.UTF16LE_BOM.length, "UnicodeLittleUnmarked");
                    } else if (bytesStartWith(byteContent, BOMReader.UTF16BE_BOM)) {
                        page = new String(byteContent, BOMReader.UTF16BE_BOM.length, byteContent.length - BOMReader.UTF16BE_BOM.length, "UnicodeBigUnmarked");
                    }
                }
            } else if (bytesStartWith(byteContent, BOMReader.UTF8_BOM)) {
                page = new String(byteContent, BOMReader.UTF8_BOM.length, byteContent.length - BOMReader.UTF8_BOM.length, "UTF8");
            }
            if (page == null) {
                page = new String(byteContent, charsetToUse);
            }
        } else if (bytesStartWith(byteContent, BOMReader.UTF8_BOM)) {
            page = new String(byteContent, BOMReader.UTF8_BOM.length, byteContent.length - BOMReader.UTF8_BOM.length, "UTF8");
        } else if (bytesStartWith(byteContent, BOMReader.UTF16LE_BOM)) {
            page = new String(byteContent, BOMReader.UTF16LE_BOM.length, byteContent.length - BOMReader.UTF16LE_BOM.length, "UnicodeLittleUnmarked");
        } else if (bytesStartWith(byteContent, BOMReader.UTF16BE_BOM)) {
            page = new String(byteContent, BOMReader.UTF16BE_BOM.length, byteContent.length - BOMReader.UTF16BE_BOM.length, "UnicodeBigUnmarked");
        } else {
            page = new String(byteContent);
        }
        return page;
    }

    /**
     * Compares the leading bytes of the content with the given mark and returns false for content
     * shorter than the UTF-8 mark.
     */
    private boolean bytesStartWith(byte[] byteContent, byte[] utf8Bom) {
        if (byteContent.length < BOMReader.UTF8_BOM.length) {
            return false;
        }
        for (int i = 0; i < utf8Bom.length; i++) {
            if (byteContent[i] != utf8Bom[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty tokens are skipped and each token is trimmed, so "a, ,b" gives ["a", "", "b"] while
     * "a,,b" gives ["a", "b"].
     */
    protected static String[] split(String line, String sep) {
        if (sep == null) {
            sep = ",";
        }
        StringTokenizer st = new StringTokenizer(line, sep, false);
        int number = st.countTokens();
        ArrayList L = new ArrayList(number);
        for (int i = 0; i < number; i++) {
            L.add(i, st.nextToken().trim());
        }
        return (String[]) L.toArray(new String[0]);
    }

    /**
     * Called between steps of the request so a page past its request timeout stops with
     * RequestTimedOutException instead of continuing.
     */
    public void checkTimeout() throws RequestTimedOutException {
        if (RequestMonitor.isRequestTimedOut()) {
            throw new RequestTimedOutException(tagNameFromClass());
        }
    }

    /**
     * Two passes: the first turns each part stream into a byte array and adds file sizes to
     * compute the buffer capacity; the second writes part bytes, file contents and CRLFs in list
     * order, then appendData. For example a 120-byte field, 150-byte file header, 1000-byte file,
     * 2-byte CRLF and 45-byte end marker presize 1317 bytes.
     */
    private byte[] getFormFileData(byte[] appendData) {
        if (this.fileDataInfoArray == null || this.fileDataInfoArray.size() == 0) {
            return new byte[0];
        }
        int dataSize = appendData != null ? appendData.length : 0;
        byte[] newLineBytes = "\r\n".getBytes();
        for (FileDataInfo fileData : this.fileDataInfoArray) {
            if (fileData.value != null && (fileData.value instanceof ByteArrayOutputStream)) {
                byte[] streamData = ((ByteArrayOutputStream) fileData.value).toByteArray();
                fileData.value = streamData;
                dataSize += streamData.length;
            }
            if (fileData.type.equals("File")) {
                File tmpFile = VFSFileFactory.getFileObject(fileData.file);
                dataSize = (int) (dataSize + tmpFile.length());
                if (this.bMultipart) {
                    dataSize += newLineBytes.length;
                }
            }
        }
        // Sized up front so the buffer normally does not grow while large files are copied in.
        ByteArrayOutputStream fileDataOutStream = new CFByteArrayOutputStream(dataSize);
        String file = null;
        try {
            for (FileDataInfo fileData : this.fileDataInfoArray) {
                file = fileData.file;
                if (fileData.value != null && (fileData.value instanceof byte[])) {
                    fileDataOutStream.write((byte[]) fileData.value);
                }
                if (fileData.type.equals("File")) {
                    checkTimeout();
                    InputStream fis = VFSFileFactory.getInputStream(file);
                    this.byFile = new byte[8192];
                    int bytesRead = 0;
                    try {
                        while ((bytesRead = fis.read(this.byFile)) != -1) {
                            fileDataOutStream.write(this.byFile, 0, bytesRead);
                        }
                    } finally {
                        fis.close();
                    }
                    checkTimeout();
                    if (this.bMultipart) {
                        fileDataOutStream.write(newLineBytes);
                    }
                }
            }
            if (appendData != null) {
                fileDataOutStream.write(appendData);
            }
        } catch (FileNotFoundException e) {
            throw new HttpParamFileNotFoundException();
        } catch (IOException e) {
            throw new HttpParamIOException(file, e);
        }
        return fileDataOutStream.toByteArray();
    }

    /**
     * Builds the shared pool from the runtime settings map; when usepooling is false it returns
     * without creating one, so connectionPool stays null. A null map creates a pool with
     * HTTPPoolTag's own defaults.
     */
    public static void createDefaultPool(Map httpPoolSettings) {
        if (connectionPool == null) {
            HTTPPoolTag pool = new HTTPPoolTag();
            if (httpPoolSettings != null) {
                boolean usePooling = (Boolean) httpPoolSettings.get("usepooling");
                if (!usePooling) {
                    return;
                }
                pool.setMaxTotal((Integer) httpPoolSettings.get("maxTotal"));
                pool.setMaxPerRoute((Integer) httpPoolSettings.get("maxPerRoute"));
                pool.setTimeout((Integer) httpPoolSettings.get("timeout"));
                pool.setIdleTimeout((Integer) httpPoolSettings.get("maxIdleTimeout"));
            }
            connectionPool = pool.createPool();
        }
    }

    /**
     * Loads the client certificate from a PKCS12 file with the given password and builds a TLS
     * context whose key managers present it, leaving trust at the default; any failure becomes
     * HttpBadCertificateException.
     */
    private SSLContext getSSLContext(File pKeyFile, String pKeyPassword) {
        try {
            String keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
            KeyStore keyStore = null;
            if (keyManagerAlgorithm.equals("SunX509")) {
                keyStore = KeyStore.getInstance("PKCS12", keyManagerFactory.getProvider());
            } else {
                keyStore = KeyStore.getInstance("PKCS12");
            }
            InputStream keyInput = new FileInputStream(pKeyFile);
            try {
                keyStore.load(keyInput, pKeyPassword.toCharArray());
            } finally {
                keyInput.close();
            }
            keyManagerFactory.init(keyStore, pKeyPassword.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
            return context;
        } catch (Exception e) {
            throw new HttpBadCertificateException(e);
        }
    }

    public String encodePathPart(String url) {
        int pathEndIndex = url.indexOf("?");
        if (pathEndIndex == -1) {
            pathEndIndex = url.indexOf("#");
        }
        if (pathEndIndex == -1) {
            pathEndIndex = url.length();
        }
        int schemeIndexEnd = url.indexOf("://") + 3;
        int pathBeginIndex = url.indexOf("/", schemeIndexEnd);
        if (pathBeginIndex == -1) {
            return url;
        }
        String path = url.substring(pathBeginIndex, pathEndIndex);
        return url.substring(0, pathBeginIndex) + new String(escape(path.toCharArray(), escapedPathBitset)) + (pathEndIndex == url.length() ? "" : url.substring(pathEndIndex));
    }

    // Percent-encodes every character not in the allowed set as its UTF-8 bytes.
    public static char[] escape(char[] chars, BitSet allowed) {
        // The first pass counts the extra characters each escape needs: 2 for ASCII, 5 for
        // two-byte and 8 for three-byte UTF-8; a valid surrogate pair totals 10 extra chars for
        // its two chars.
        int extra = 0;
        for (int i = 0; i < chars.length; i++) {
            if (!allowed.get(chars[i])) {
                extra += 2;
                if (chars[i] >= '\u0080') {
                    extra += 3;
                }
                if (chars[i] >= '\u0800') {
                    extra += 3;
                }
                if ((chars[i] & 0xFC00) == 0xD800 && i + 1 < chars.length && (chars[i + 1] & 0xFC00) == 0xDC00) {
                    extra -= 6;
                }
            }
        }
        // When nothing needs escaping the input array itself is returned, so callers must not
        // assume a copy.
        if (extra == 0) {
            return chars;
        }
        char[] escaped = new char[chars.length + extra];
        int pos = 0;
        // Worked case: 'é' (U+00E9) is not allowed and becomes "%C3%A9", matching the 5 extra
        // characters counted above.
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (allowed.get(c)) {
                escaped[pos++] = c;
            } else if (c <= '\u007F') {
                pos = enc(escaped, pos, c);
            } else if (c <= '\u07FF') {
                pos = enc(escaped, pos, 0xC0 | ((c >> 6) & 0x1F));
                pos = enc(escaped, pos, 0x80 | (c & 0x3F));
            } else if ((c & 0xFC00) == 0xD800 && i + 1 < chars.length && (chars[i + 1] & 0xFC00) == 0xDC00) {
                // surrogate pair, encoded as one four-byte sequence
                i++;
                // The high and low halves combine into one code point above 0xFFFF, which becomes
                // four escaped UTF-8 bytes.
                int codePoint = ((c & 0x3FF) << 10 | (chars[i] & 0x3FF)) + 0x10000;
                pos = enc(escaped, pos, 0xF0 | ((codePoint >> 18) & 0x07));
                pos = enc(escaped, pos, 0x80 | ((codePoint >> 12) & 0x3F));
                pos = enc(escaped, pos, 0x80 | ((codePoint >> 6) & 0x3F));
                pos = enc(escaped, pos, 0x80 | (codePoint & 0x3F));
            } else {
                pos = enc(escaped, pos, 0xE0 | ((c >> 12) & 0x0F));
                pos = enc(escaped, pos, 0x80 | ((c >> 6) & 0x3F));
                pos = enc(escaped, pos, 0x80 | (c & 0x3F));
            }
        }
        return escaped;
    }

    /**
     * Writes one escaped byte as three characters and returns the next position: 0xC3 becomes
     * "%C3".
     */
    private static final int enc(char[] buf, int pos, int val) {
        buf[pos++] = '%';
        buf[pos++] = hex[(val >> 4) & 15];
        buf[pos++] = hex[val & 15];
        return pos;
    }

    /**
     * Response struct published to the page through StructBean; its getters supply the visible
     * keys such as filecontent, header, mimetype and statuscode.
     */
    public class HttpTagResponse {
        protected Object content;
        protected String mimetype;
        protected String charset;
        private StringBuilder rawheader = null;
        protected String statuscode;
        protected String errorDetail = "";
        protected Map headers = new Struct();

        /**
         * The first value for a name is stored as is; a second turns the entry into a
         * FastHashtable keyed "1" and "2", and later values take the next number. A list value is
         * spread into numbered keys.
         */
        public void setHeader(String key, Object value) {
            Object old_value = this.headers.get(key);
            if (old_value == null) {
                if (value instanceof ArrayList) {
                    ArrayList list = (ArrayList) value;
                    FastHashtable fht = new FastHashtable(list.size());
                    for (int j = 0; j < list.size(); j++) {
                        fht.put(String.valueOf(j + 1), list.get(j));
                    }
                    this.headers.put(key, fht);
                    return;
                }
                this.headers.put(key, value);
            } else if (old_value instanceof FastHashtable) {
                FastHashtable fht = (FastHashtable) old_value;
                if (value instanceof ArrayList) {
                    ArrayList list = (ArrayList) value;
                    for (int j = 1; j <= list.size(); j++) {
                        fht.put(String.valueOf(j), list.get(j - 1));
                    }
                    return;
                }
                fht.put(String.valueOf(fht.size() + 1), value);
            } else {
                FastHashtable fht = new FastHashtable();
                fht.put("1", old_value);
                fht.put("2", value);
                this.headers.remove(key);
                this.headers.put(key, fht);
            }
        }

        /**
         * Appends one line ended by CRLF; getHeader returns the accumulated text, or "" when none
         * was added.
         */
        public void putRawHeader(String str) {
            if (this.rawheader == null) {
                this.rawheader = new StringBuilder();
            }
            this.rawheader.append(str);
            this.rawheader.append("\r\n");
        }

        public void putRawHeader(String key, Object value) {
            if (this.rawheader == null) {
                this.rawheader = new StringBuilder();
            }
            if (value instanceof ArrayList) {
                ArrayList l = (ArrayList) value;
                Iterator iterator = l.iterator();
                while (iterator.hasNext()) {
                    String s = (String) iterator.next();
                    this.rawheader.append(key);
                    this.rawheader.append(": ");
                    this.rawheader.append(s);
                    this.rawheader.append("\r\n");
                }
                return;
            }
            this.rawheader.append(key);
            this.rawheader.append(": ");
            this.rawheader.append((String) value);
            this.rawheader.append("\r\n");
        }

        public boolean isText() {
            return this.mimetype.equals(HttpTag.STR_MIMETYPE) || this.mimetype.startsWith("text") || this.mimetype.startsWith("application/octet-stream") || this.mimetype.startsWith("application/xml") || this.mimetype.startsWith("message") || this.mimetype.endsWith("+xml") || this.mimetype.endsWith("+json") || this.mimetype.startsWith("application/json");
        }

        public String getCharset() {
            return this.charset;
        }

        public String getHeader() {
            return this.rawheader == null ? "" : this.rawheader.toString();
        }

        public Object getFilecontent() {
            return this.content;
        }

        public String getMimetype() {
            return this.mimetype;
        }

        public Map getResponseheader() {
            return this.headers;
        }

        public String getStatuscode() {
            return this.statuscode;
        }

        public String getErrordetail() {
            return this.errorDetail;
        }

        /**
         * Fills content, status and error detail for the error path, defaulting mimetype and
         * charset; any raw header text gathered so far is discarded.
         */
        public void setAll(String cont, String status, String detail) {
            this.content = cont;
            this.statuscode = status;
            this.errorDetail = detail;
            if (this.mimetype == null) {
                this.mimetype = HttpTag.STR_MIMETYPE;
            }
            if (this.charset == null) {
                this.charset = "";
            }
            if (this.rawheader != null) {
                this.rawheader = null;
            }
        }
    }

    /**
     * Keeps the cause's text in err for the error message.
     */
    public static class HttpBadCertificateException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String err;

        public HttpBadCertificateException(Exception e) {
            this.err = e.toString();
        }
    }

    /**
     * Inner class, so it is created through a tag instance as connHelper does; getType supplies
     * the type name for catch matching.
     */
    public class HttpConnectionFailureException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPFailure";
        }
    }

    public class HttpParamFileNotFoundException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    /**
     * Carries the name of the file being copied when the read failed, together with the cause.
     */
    public class HttpParamIOException extends ApplicationException {
        private static final long serialVersionUID = 1;
        public String fileName;

        public HttpParamIOException(String file, Throwable ex) {
            super(ex);
            this.fileName = file;
        }
    }

    public static class HttpTagMultChoiceException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPMultipleChoices";
        }
    }

    public static class HttpTagMovedPermException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPMovedPermanently";
        }
    }

    public static class HttpTagMovedTempException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPMovedTemporarily";
        }
    }

    public static class HttpTagSeeOtherException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPSeeOther";
        }
    }

    public static class HttpTagNotModifiedException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPNotModified";
        }
    }

    public static class HttpTagUseProxyException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPUseProxy";
        }
    }

    public static class HttpTagBadRequestException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPBadRequest";
        }
    }

    public static class HttpTagPaymentRequiredException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPPaymentRequired";
        }
    }

    public static class HttpTagForbiddenException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPForbidden";
        }
    }

    public static class HttpTagNotFoundException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPNotFound";
        }
    }

    public static class HttpTagBadMethodException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPMethodNotAllowed";
        }
    }

    public static class HttpTagNotAcceptableException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPNotAcceptable";
        }
    }

    public static class HttpTagAuthenticationRequiredException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPProxyAuthenticationRequired";
        }
    }

    public static class HttpTagConflictException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPConflict";
        }
    }

    public static class HttpTagGoneException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPGone";
        }
    }

    public static class HttpTagLengthRequiredException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPContentLengthRequired";
        }
    }

    public static class HttpTagPreconFailedException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPPreconditionFailed";
        }
    }

    public static class HttpTagReqEntTooLargeException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPCFHTTPRequestEntityTooLarge";
        }
    }

    public static class HttpTagReqURLTooLargeException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPRequestURITooLarge";
        }
    }

    public static class HttpTagUnsupportedTypeException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPUnsupportedMediaType";
        }
    }

    public static class HttpTagServerErrorException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPServerError";
        }
    }

    public static class HttpTagNotImplException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPNotImplemented";
        }
    }

    public static class HttpTagBadGatewayException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPBadGateway";
        }
    }

    public static class HttpTagUnavaliableException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPServiceUnavailable";
        }
    }

    public static class HttpTagGatewayTimeoutException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    public static class HttpTagVersionException extends AdvancedCFException {
        private static final long serialVersionUID = 1;

        @Override
        public String getType() {
            return "COM.Allaire.ColdFusion.HTTPVersionNotSupported";
        }
    }

    public class HttpTagChunkSizeFailureException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    public class MissingHttpParamException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    public class DuplicateHttpParamException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    public class InvalidHttpParamException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    public class InvalidColumnsException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    /**
     * The field keeps the message of the failing encoding call, which setCharset and the encoders
     * pass in.
     */
    public static class InvalidCharacterEncodingException extends ExpressionException {
        private static final long serialVersionUID = 1;
        public String encoding;

        InvalidCharacterEncodingException(String e) {
            this.encoding = e;
        }
    }

    public class UnsupportedAuthenticationTypeException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }

    /**
     * Thrown by doStartTag when NTLM is combined with redirect off.
     */
    public class InvalidAttributeCombinationException extends ApplicationException {
        private static final long serialVersionUID = 1;
    }
}
