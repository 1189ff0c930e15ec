/*
 * Tests the cfhttp tag end to end. A JDK HttpServer on a free loopback port answers several paths
 * with fixed behaviour: it echoes the request, redirects, returns an error status, sleeps, or
 * serves CSV. Each test sends CFML through the shared TagPage, which writes it as a new page in
 * the in-process web application and returns the page's output. Pages write "@" for the test
 * server's address, and page swaps it for base before running. error wraps a cfhttp in cftry, so a
 * thrown error and a normal response both come back as one line of text. start must run before any
 * test, because it fills server, base and pages, and stop closes both.
 */
package coldfusion.tagext.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * cfhttp and cfhttpparam in pages the web application serves, against an HTTP server on 127.0.0.1 that the test starts.
 */
class HttpTagTest {
    /**
     * Shared by all tests; created once in start and stopped in stop.
     */
    static HttpServer server;
    static String base;
    /**
     * One web application serves the whole class; each page call adds a new page file to it.
     */
    static TagPage pages;
    /**
     * Served by /csv with CRLF line ends. The third row uses quoting: "b,ob" holds a comma and
     * "4""0" a doubled quote, so parsed it gives name b,ob and age 4"0.
     */
    static final String CSV = "name,age\r\nann,30\r\n\"b,ob\",\"4\"\"0\"\r\n";

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick any free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Writes the method, raw query, the Cookie, X-Test, Connection and Content-Type headers,
        // and the body, one per line. Tests can then compare the text exactly, and a header that
        // was not sent prints as null through string concatenation.
        server.createContext("/echo", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // These fixed reply headers are what tests read from cfhttp.responseHeader. The two
            // Set-Cookie lines make that header multi-valued, so element "2" is s2=b.
            x.getResponseHeaders().add("X-Reply", "yes");
            x.getResponseHeaders().add("Set-Cookie", "s1=a");
            x.getResponseHeaders().add("Set-Cookie", "s2=b");
            reply(x, 200, "text/plain; charset=utf-8", "METHOD=" + x.getRequestMethod() + "\nQUERY=" + x.getRequestURI().getRawQuery()
                    + "\nCOOKIE=" + x.getRequestHeaders().getFirst("Cookie") + "\nX-TEST=" + x.getRequestHeaders().getFirst("X-Test")
                    + "\nCONNECTION=" + x.getRequestHeaders().getFirst("Connection") + "\nCT=" + x.getRequestHeaders().getFirst("Content-Type")
                    + "\nBODY=" + body);
        });
        // A 302 whose relative Location leads back to /echo, so a followed redirect shows
        // QUERY=from=redirect.
        server.createContext("/redirect", x -> {
            x.getResponseHeaders().add("Location", "/echo?from=redirect");
            // An empty body, which reply sends as length -1, meaning no body at all.
            reply(x, 302, "text/plain", "");
        });
        server.createContext("/missing", x -> reply(x, 404, "text/plain", "no such page"));
        // A 405, which throwonerror turns into HttpTagBadMethodException.
        server.createContext("/getonly", x -> reply(x, 405, "text/plain", "get only"));
        // Echoes the Accept-Encoding header, so the body shows what the compression attribute
        // sent.
        server.createContext("/encoding", x -> reply(x, 200, "text/plain", x.getRequestHeaders().getFirst("Accept-Encoding")));
        server.createContext("/csv", x -> reply(x, 200, "text/csv", CSV));
        // Waits 2.5 seconds before answering, longer than the 1-second timeout the error test
        // gives.
        server.createContext("/slow", x -> {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                // answer at once
            }
            reply(x, 200, "text/plain", "late");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        pages = new TagPage();
    }

    @AfterAll
    static void stop() throws Exception {
        // Stopping with a delay of 0 does not wait for exchanges still in progress.
        server.stop(0);
        pages.close();
    }

    /**
     * Sets the content type, then the status and length, then writes the body. Closing the
     * exchange ends the response.
     */
    static void reply(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        // sendResponseHeaders reads 0 as a chunked body and -1 as no body, so an empty body must
        // be sent as -1: "" gives -1 and "late" gives 4.
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** The output of a page with the CFML ("@" stands for the test server's address). */
    static String page(String cfml) throws Exception {
        // Every "@" is replaced, including any inside attribute values, so test CFML uses "@" only
        // for the address.
        return pages.run(cfml.replace("@", base));
    }

    /** The class and message of the error the cfhttp tag (attributes and params as CFML) raises, or its response's status and content. */
    static String error(String cfhttp) throws Exception {
        // The caller passes the attributes, the closing ">" and any cfhttpparam tags; this adds
        // "</cfhttp>". With no error the page prints statusCode|fileContent; on an error it prints
        // the exception's simple class name and its message.
        return page("<cftry><cfhttp " + cfhttp + "</cfhttp><cfoutput>#cfhttp.statusCode#|#cfhttp.fileContent#</cfoutput>"
                + "<cfcatch type=\"any\"><cfoutput>#cfcatch.getClass().getSimpleName()#: #cfcatch.getMessage()#</cfoutput></cfcatch></cftry>");
    }

    @Test
    void getSendsUrlParamsHeadersAndCookies() throws Exception {
        // On a GET the url param q is appended after x=1 with a space as %20 and & as %26, and the
        // formfield f also goes into the query. Cookie "v 1" arrives as v+1, cookies are joined by
        // ";", Connection is close, and there is no content type or body.
        assertEquals("200 OK|text/plain|utf-8|yes|s2=b|METHOD=GET\nQUERY=x=1&q=a%20b%26c&f=v\nCOOKIE=c1=v+1;c2=2\nX-TEST=hi"
                + "\nCONNECTION=close\nCT=null\nBODY=", page("<cfhttp url=\"@/echo?x=1\"><cfhttpparam type=\"url\" name=\"q\" value=\"a b&c\">"
                + "<cfhttpparam type=\"formfield\" name=\"f\" value=\"v\"><cfhttpparam type=\"header\" name=\"X-Test\" value=\"hi\">"
                + "<cfhttpparam type=\"cookie\" name=\"c1\" value=\"v 1\"><cfhttpparam type=\"cookie\" name=\"c2\" value=\"2\"></cfhttp>"
                + "<cfoutput>#cfhttp.statusCode#|#cfhttp.mimeType#|#cfhttp.charset#|#cfhttp.responseHeader[\"X-Reply\"]#|"
                + "#cfhttp.responseHeader[\"Set-Cookie\"][\"2\"]#|#cfhttp.fileContent#</cfoutput>"));
    }

    @Test
    void postSendsFormFieldsOrABody() throws Exception {
        // On a POST the url param u stays in the query, while the formfields become a url-encoded
        // body: name "k 1" as k+1 and value "v&1" as v%261.
        assertEquals("METHOD=POST\nQUERY=u=1\nCOOKIE=null\nX-TEST=null\nCONNECTION=close\nCT=application/x-www-form-urlencoded\nBODY=k+1=v%261&k2=v2",
                page("<cfhttp url=\"@/echo\" method=\"POST\" result=\"out\"><cfhttpparam type=\"formfield\" name=\"k 1\" value=\"v&1\">"
                + "<cfhttpparam type=\"formfield\" name=\"k2\" value=\"v2\"><cfhttpparam type=\"url\" name=\"u\" value=\"1\"></cfhttp>"
                + "<cfoutput>#out.fileContent#</cfoutput>"));
        // With a body param, the Content-Type from the header param is sent and the body text
        // arrives unchanged.
        assertTrue(page("<cfhttp url=\"@/echo\" method=\"put\"><cfhttpparam type=\"header\" name=\"Content-Type\" value=\"application/json\">"
                + "<cfhttpparam type=\"body\" value='{\"a\":1}'></cfhttp><cfoutput>#cfhttp.fileContent#</cfoutput>")
                .endsWith("CT=application/json\nBODY={\"a\":1}"));
        // A POST with no cfhttpparam is rejected with this error.
        assertEquals("MissingHttpParamException: A cfhttp POST needs at least one cfhttpparam.", error("url=\"@/echo\" method=\"post\">"));
        // A body param mixed with a formfield raises this error.
        assertEquals("InvalidHttpParamException: A cfhttpparam of type xml or body cannot be used together with form fields or files.",
                error("url=\"@/echo\" method=\"post\"><cfhttpparam type=\"formfield\" name=\"a\" value=\"1\"><cfhttpparam type=\"body\" value=\"x\">"));
        // An unknown param type is rejected, and the message lists the accepted types.
        assertEquals("InvalidHttpParamTypeException: The cfhttpparam type form is not valid: it must be url, formfield, cookie, cgi, header, xml, body or file.",
                error("url=\"@/echo\"><cfhttpparam type=\"form\" name=\"a\" value=\"1\">"));
    }

    /** The same cfhttp run again in a loop sends only that run's params and compression. */
    @Test
    void aTagInALoopSendsOnlyItsOwnParams() throws Exception {
        // Only the second run is checked, and it must carry i=2 alone in query, header and body,
        // so nothing from the first run is left over.
        String out = page("<cfloop list=\"1,2\" index=\"i\"><cfhttp url=\"@/echo\" method=\"post\"><cfhttpparam type=\"url\" name=\"u\" value=\"#i#\">"
                + "<cfhttpparam type=\"header\" name=\"X-Test\" value=\"#i#\"><cfhttpparam type=\"formfield\" name=\"f\" value=\"#i#\"></cfhttp>"
                + "<cfoutput>#cfhttp.fileContent#|</cfoutput></cfloop>");
        assertTrue(out.endsWith("|METHOD=POST\nQUERY=u=2\nCOOKIE=null\nX-TEST=2\nCONNECTION=close\nCT=application/x-www-form-urlencoded\nBODY=f=2|"), out);
        // Compression none sends "deflate;q=0" and gzip sends "gzip,deflate". The output shows
        // each run of the same tag sent its own value.
        assertEquals("none:deflate;q=0|gzip:gzip,deflate|", page("<cfloop list=\"none,gzip\" index=\"c\"><cfhttp url=\"@/encoding\" compression=\"#c#\">"
                + "</cfhttp><cfoutput>#c#:#cfhttp.fileContent#|</cfoutput></cfloop>"));
    }

    @Test
    void multipartUploadOfAFile() throws Exception {
        // The file is written into the web root and referenced by its absolute path.
        Path file = Files.write(pages.web.resolve("up.txt"), "hello file".getBytes(StandardCharsets.UTF_8));
        String body = page("<cfhttp url=\"@/echo\" method=\"post\" charset=\"UTF-8\"><cfhttpparam type=\"formfield\" name=\"title\" value=\"Doc\">"
                + "<cfhttpparam type=\"file\" name=\"doc\" file=\"" + file + "\"></cfhttp><cfoutput>#cfhttp.fileContent#</cfoutput>");
        // The multipart boundary the tag is expected to use, compared as fixed text.
        String sep = "-----------------------------7d0d117230764";
        assertTrue(body.contains("CT=multipart/form-data; boundary=" + sep + "\n"), body);
        // Each part has a boundary line, Content-Disposition, Content-Type, a blank line, the
        // content and a CRLF. The formfield part carries the tag's charset, the file part only
        // text/plain with the bare file name, and the last boundary ends in "--".
        assertTrue(body.endsWith("BODY=--" + sep + "\r\nContent-Disposition: form-data; name=\"title\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nDoc\r\n"
                + "--" + sep + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nhello file\r\n"
                + "--" + sep + "--\r\n"), body);
    }

    @Test
    void redirectFollowedOrNot() throws Exception {
        // Following the redirect ends on /echo with a GET; (?s) lets the rest of the echoed body
        // span lines.
        assertTrue(page("<cfhttp url=\"@/redirect\"></cfhttp><cfoutput>#cfhttp.statusCode#|#cfhttp.fileContent#</cfoutput>")
                .matches("200 OK\\|METHOD=GET\nQUERY=from=redirect\n(?s).*"));
        // With redirect="no" the 302 itself is the result, and its Location can be read as a field
        // of responseHeader.
        assertEquals("302 Temporary Redirect|/echo?from=redirect", page("<cfhttp url=\"@/redirect\" redirect=\"no\"></cfhttp>"
                + "<cfoutput>#cfhttp.statusCode#|#cfhttp.responseHeader.Location#</cfoutput>"));
        // With throwonerror the 302 is raised as an error, and the page prints its type.
        assertEquals("COM.Allaire.ColdFusion.HTTPMovedTemporarily", page("<cftry><cfhttp url=\"@/redirect\" redirect=\"no\" throwonerror=\"yes\">"
                + "</cfhttp><cfcatch type=\"any\"><cfoutput>#cfcatch.getType()#</cfoutput></cfcatch></cftry>"));
    }

    @Test
    void responseSavedToAFileOrReadAsAQuery() throws Exception {
        // With path and file the response goes to disk, and fileContent holds only
        // HttpTag.DEF_FILECONTENT.
        assertEquals(HttpTag.DEF_FILECONTENT, page("<cfhttp url=\"@/csv\" path=\"" + pages.web + "\" file=\"saved.csv\"></cfhttp>"
                + "<cfoutput>#cfhttp.fileContent#</cfoutput>"));
        // The saved file holds exactly the bytes served, CRLFs included.
        assertArrayEquals(CSV.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(pages.web.resolve("saved.csv")));

        // Prints the row count, a colon, and each column name followed by a comma.
        String columns = "<cfoutput>#q.getRowCount()#:<cfloop array=\"#q.getColumnNames()#\" index=\"c\">#c#,</cfloop></cfoutput>";
        // With name="q" the CSV becomes a query with the first row as headers, so there are 2
        // rows. Quotes are stripped and the doubled quote becomes one, giving b,ob and 4"0.
        assertEquals("2:name,age,|b,ob|4\"0", page("<cfhttp url=\"@/csv\" name=\"q\"></cfhttp>" + columns
                + "<cfoutput>|#q[\"name\"][2]#|#q[\"age\"][2]#</cfoutput>"));
        // The ";" delimiter does not occur in the data, the first row is not a header and there is
        // no text qualifier. Each line therefore becomes one field of column "line": 3 rows, the
        // third keeping its quotes.
        assertEquals("3:line,|\"b,ob\",\"4\"\"0\"", page("<cfhttp url=\"@/csv\" name=\"q\" columns=\"line\" delimiter=\";\" firstrowasheaders=\"no\""
                + " textqualifier=\"\"></cfhttp>" + columns + "<cfoutput>|#q[\"line\"][3]#</cfoutput>"));
        // Three column names for a two-column response raise this error.
        assertEquals("InvalidColumnsException: The columns attribute does not match the columns of the response.",
                error("url=\"@/csv\" name=\"q\" columns=\"a,b,c\">"));
    }

    @Test
    void errorsAsTheTagAnswersThem() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there when the requests
        // below run.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        String refused = "url=\"http://127.0.0.1:" + closedPort + "/\"";
        // Without throwonerror a refused connection still yields a result, with this status text
        // and content.
        assertEquals("Connection Failure.  Status code unavailable.|Connection Failure", error(refused + ">"));
        assertEquals("HttpConnectionFailureException: Connection Failure: the HTTP request could not be completed.",
                error(refused + " throwonerror=\"yes\">"));
        assertEquals("404 Not Found|no such page", error("url=\"@/missing\">"));
        assertEquals("HttpTagNotFoundException: The server answered 404 Not Found.", error("url=\"@/missing\" throwonerror=\"yes\">"));
        assertEquals("HttpTagBadMethodException: The server answered 405 Method Not Allowed.", error("url=\"@/getonly\" throwonerror=\"yes\">"));
        // The 1-second timeout expires during /slow's sleep, giving status 408 with no error
        // raised.
        assertEquals("408 Request Time-out|Connection Timeout", error("url=\"@/slow\" timeout=\"1\">"));
        // The unknown method "FOO" is reported through the chunk-size failure exception with this
        // message.
        assertEquals("HttpTagChunkSizeFailureException: The HTTP request failed (an unsupported method or a broken response).", error("url=\"@/echo\" method=\"FOO\">"));
    }
}
