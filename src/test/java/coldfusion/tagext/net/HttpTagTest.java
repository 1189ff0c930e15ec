package coldfusion.tagext.net;

import coldfusion.log.LogService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.TagPage.Attributes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * cfhttp and cfhttpparam run from a page against an HTTP server on 127.0.0.1 that the test starts.
 */
class HttpTagTest {
    static HttpServer server;
    static String base;
    static Path dir;
    static final String CSV = "name,age\r\nann,30\r\n\"b,ob\",\"4\"\"0\"\r\n";

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("cfhttp");
        LogService logs = new LogService(null, dir.resolve("logs").toString());
        logs.start();
        ServiceFactory.setLoggingService(logs);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            x.getResponseHeaders().add("X-Reply", "yes");
            x.getResponseHeaders().add("Set-Cookie", "s1=a");
            x.getResponseHeaders().add("Set-Cookie", "s2=b");
            reply(x, 200, "text/plain; charset=utf-8", "METHOD=" + x.getRequestMethod() + "\nQUERY=" + x.getRequestURI().getRawQuery()
                    + "\nCOOKIE=" + x.getRequestHeaders().getFirst("Cookie") + "\nX-TEST=" + x.getRequestHeaders().getFirst("X-Test")
                    + "\nCONNECTION=" + x.getRequestHeaders().getFirst("Connection") + "\nCT=" + x.getRequestHeaders().getFirst("Content-Type")
                    + "\nBODY=" + body);
        });
        server.createContext("/redirect", x -> {
            x.getResponseHeaders().add("Location", "/echo?from=redirect");
            reply(x, 302, "text/plain", "");
        });
        server.createContext("/missing", x -> reply(x, 404, "text/plain", "no such page"));
        server.createContext("/csv", x -> reply(x, 200, "text/csv", CSV));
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
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void reply(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    @SafeVarargs
    static TagPage http(Attributes<HttpTag> attributes, Attributes<HttpParamTag>... params) throws Throwable {
        return TagPage.run(null, p -> p.tag(HttpTag.class, attributes, HttpParamTag.class, params));
    }

    static Map cfhttp(TagPage page) {
        return (Map) page._get("CFHTTP");
    }

    static Attributes<HttpParamTag> param(String type, String name, Object value) {
        return t -> {
            t.setType(type);
            t.setName(name);
            t.setValue(value);
        };
    }

    @Test
    void getSendsUrlParamsHeadersAndCookies() throws Throwable {
        Map r = cfhttp(http(t -> t.setUrl(base + "/echo?x=1"), param("url", "q", "a b&c"), param("formfield", "f", "v"),
                param("header", "X-Test", "hi"), param("cookie", "c1", "v 1"), param("cookie", "c2", "2")));
        assertEquals("200 OK", r.get("statuscode"));
        assertEquals("text/plain", r.get("MIMETYPE"));
        assertEquals("utf-8", r.get("charset"));
        assertTrue(((String) r.get("header")).startsWith("HTTP/1.1 200 OK\r\n"));
        Map headers = (Map) r.get("responseheader");
        assertEquals("yes", headers.get("X-Reply"));
        assertEquals("s2=b", ((Map) headers.get("Set-Cookie")).get("2"));
        assertEquals("METHOD=GET\nQUERY=x=1&q=a%20b%26c&f=v\nCOOKIE=c1=v+1;c2=2\nX-TEST=hi\nCONNECTION=close\nCT=null\nBODY=", r.get("filecontent"));
    }

    @Test
    void postSendsFormFieldsOrABody() throws Throwable {
        TagPage page = http(t -> {
            t.setUrl(base + "/echo");
            t.setMethod("POST");
            t.setResult("out");
        }, param("formfield", "k 1", "v&1"), param("formfield", "k2", "v2"), param("url", "u", "1"));
        assertEquals("METHOD=POST\nQUERY=u=1\nCOOKIE=null\nX-TEST=null\nCONNECTION=close\nCT=application/x-www-form-urlencoded\nBODY=k+1=v%261&k2=v2",
                ((Map) page._get("OUT")).get("filecontent"));
        Map r = cfhttp(http(t -> {
            t.setUrl(base + "/echo");
            t.setMethod("put");
        }, param("header", "Content-Type", "application/json"), param("body", null, "{\"a\":1}")));
        assertTrue(((String) r.get("filecontent")).endsWith("CT=application/json\nBODY={\"a\":1}"));
        assertThrows(HttpTag.MissingHttpParamException.class, () -> http(t -> {
            t.setUrl(base + "/echo");
            t.setMethod("post");
        }));
        assertThrows(HttpTag.InvalidHttpParamException.class, () -> http(t -> {
            t.setUrl(base + "/echo");
            t.setMethod("post");
        }, param("formfield", "a", "1"), param("body", null, "x")));
        assertThrows(HttpParamTag.InvalidHttpParamTypeException.class, () -> http(t -> t.setUrl(base + "/echo"), param("form", "a", "1")));
    }

    @Test
    void multipartUploadOfAFile() throws Throwable {
        Path file = Files.write(dir.resolve("up.txt"), "hello file".getBytes(StandardCharsets.UTF_8));
        String body = (String) cfhttp(http(t -> {
            t.setUrl(base + "/echo");
            t.setMethod("post");
            t.setCharset("UTF-8");
        }, param("formfield", "title", "Doc"), t -> {
            t.setType("file");
            t.setName("doc");
            t.setFile(file.toString());
        })).get("filecontent");
        String sep = "-----------------------------7d0d117230764";
        assertTrue(body.contains("CT=multipart/form-data; boundary=" + sep + "\n"), body);
        assertTrue(body.endsWith("BODY=--" + sep + "\r\nContent-Disposition: form-data; name=\"title\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nDoc\r\n"
                + "--" + sep + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nhello file\r\n"
                + "--" + sep + "--\r\n"), body);
    }

    @Test
    void redirectFollowedOrNot() throws Throwable {
        Map r = cfhttp(http(t -> t.setUrl(base + "/redirect")));
        assertEquals("200 OK", r.get("statuscode"));
        assertTrue(((String) r.get("filecontent")).contains("QUERY=from=redirect"));
        r = cfhttp(http(t -> {
            t.setUrl(base + "/redirect");
            t.setRedirect(false);
        }));
        assertTrue(((String) r.get("statuscode")).startsWith("302 "));
        assertEquals("/echo?from=redirect", ((Map) r.get("responseheader")).get("Location"));
        HttpTag.HttpTagMovedTempException e = assertThrows(HttpTag.HttpTagMovedTempException.class, () -> http(t -> {
            t.setUrl(base + "/redirect");
            t.setRedirect(false);
            t.setThrowonerror(true);
        }));
        assertTrue(e.getType().endsWith(".HTTPMovedTemporarily"), e.getType());
    }

    @Test
    void responseSavedToAFileOrReadAsAQuery() throws Throwable {
        Map r = cfhttp(http(t -> {
            t.setUrl(base + "/csv");
            t.setPath(dir.toString());
            t.setFile("saved.csv");
        }));
        assertArrayEquals(CSV.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dir.resolve("saved.csv")));
        assertEquals(HttpTag.DEF_FILECONTENT, r.get("filecontent"));

        HttpTable q = (HttpTable) http(t -> {
            t.setUrl(base + "/csv");
            t.setName("people");
        })._get("PEOPLE");
        assertArrayEquals(new String[]{"name", "age"}, q.getColumnNames());
        assertEquals(2, q.getRowCount());
        assertEquals("b,ob", q.getField(2, 1));
        assertEquals("4\"0", q.getField(2, 2));

        q = (HttpTable) http(t -> {
            t.setUrl(base + "/csv");
            t.setName("q");
            t.setColumns("line");
            t.setDelimiter(";");
            t.setFirstRowAsHeaders(false);
            t.setTextqualifier("");
        })._get("Q");
        assertArrayEquals(new String[]{"line"}, q.getColumnNames());
        assertEquals(3, q.getRowCount());
        assertEquals("\"b,ob\",\"4\"\"0\"", q.getField(3, 1));
        assertThrows(HttpTag.InvalidColumnsException.class, () -> http(t -> {
            t.setUrl(base + "/csv");
            t.setName("q");
            t.setColumns("a,b,c");
        }));
    }

    @Test
    void errorsAsTheTagAnswersThem() throws Throwable {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        Map r = cfhttp(http(t -> t.setUrl("http://127.0.0.1:" + closedPort + "/")));
        assertEquals("Connection Failure.  Status code unavailable.", r.get("statuscode"));
        assertEquals("Connection Failure", r.get("filecontent"));
        assertTrue(((String) r.get("errordetail")).startsWith("Connect Exception: "));
        assertThrows(HttpTag.HttpConnectionFailureException.class, () -> http(t -> {
            t.setUrl("http://127.0.0.1:" + closedPort + "/");
            t.setThrowonerror(true);
        }));

        assertEquals("404 Not Found", cfhttp(http(t -> t.setUrl(base + "/missing"))).get("statuscode"));
        HttpTag.HttpTagNotFoundException nf = assertThrows(HttpTag.HttpTagNotFoundException.class, () -> http(t -> {
            t.setUrl(base + "/missing");
            t.setThrowonerror(true);
        }));
        assertEquals("The server answered 404 Not Found.", nf.getMessage());

        r = cfhttp(http(t -> {
            t.setUrl(base + "/slow");
            t.setTimeout(1);
        }));
        assertEquals("408 Request Time-out", r.get("statuscode"));
        assertEquals("Connection Timeout", r.get("filecontent"));

        assertThrows(HttpTag.HttpTagChunkSizeFailureException.class, () -> http(t -> {
            t.setUrl(base + "/echo");
            t.setMethod("FOO");
        }));
    }
}
