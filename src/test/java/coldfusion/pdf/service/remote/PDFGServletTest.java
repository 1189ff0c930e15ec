/*
 * Runs the PDF service end to end: PDFGServlet inside an in-process web application, converter
 * processes it starts, and a local HTTP server supplying the pages to convert. Each test adjusts
 * servlet init parameters, registers an engine to get a token, then posts convert requests. It
 * checks responses, live converter processes found among this JVM's descendants, the pool's idle
 * services, and the log and crash-log files under src/logs. Init parameters are restored before
 * each test, and a registration left open is unregistered after it.
 */
package coldfusion.pdf.service.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.pdf.service.ServicePool;
import coldfusion.test.WebAppServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The PDF service over HTTP: PDFGServlet in the in-process web application, converter processes
 * started from Resources/bin, pages served by a local HTTP server.
 */
class PDFGServletTest
{
	private static final String PATH = "/PDFgServlet";
	/**
	 * Converter logs and crash logs are read from here.
	 */
	private static final File LOGS = new File("src/logs");
	private static WebAppServer web;
	private static HttpServer pages;
	private static Map<String, String> defaults;
	/**
	 * The engine of the current registration, sent with every post; null means nothing to
	 * unregister.
	 */
	private String engine;
	private String token;

	@BeforeAll
	static void start() throws Exception
	{
		web = new WebAppServer().start();
		// A copy taken once, so resetSettings can put back every value a test changed.
		defaults = new HashMap<>(web.getContext().getInitParams());
		// Port 0 lets the system choose a free port; page() reads it back.
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			try
			{
				// The query is a delay in milliseconds: /slow?700 answers after 700 ms, and no
				// query means no delay.
				Thread.sleep(query == null ? 0 : Long.parseLong(query));
			}
			catch (InterruptedException e)
			{
			}
			byte[] body = "<html><body><h1>Quarterly report</h1><p>Page of the test.</p></body></html>".getBytes();
			// Only /missing gets 404; every other path gets 200 with the same HTML.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Without an executor the server handles requests one at a time on its own thread, so
		// concurrent slow pages would run in sequence.
		pages.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		pages.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		web.close();
		pages.stop(0);
	}

	@BeforeEach
	void resetSettings()
	{
		web.getContext().getInitParams().putAll(defaults);
	}

	@AfterEach
	void unregister() throws Exception
	{
		if (engine != null)
		{
			// Uses the token of the last register call.
			assertEquals(200, post("unregister", token).statusCode());
		}
	}

	@Test
	void webkitConvertsPageLogsAndUnregisterEndsProcesses() throws Exception
	{
		// a second register replaces the first one's manager and ends its processes
		register("webkit");
		// Only the second token is used from here on.
		String token = register("webkit");
		assertFalse(token.isEmpty());
		assertPdf(convert(token, "/report", null));
		assertEquals(1, converters().size());
		String log = log("htmltopdf_1_conversion");
		assertTrue(log.contains("Successfully converted to PDF") && log.contains(page("/report")));

		// an unregister without the token leaves the service running
		assertError(500, "SERVER_AUTH_FAILURE", post("unregister", ""));
		assertEquals(1, converters().size());
		assertEquals(200, post("unregister", token).statusCode());
		// Cleared so the after-each step does not unregister a second time.
		engine = null;
		assertTrue(converters().isEmpty());
		// Unregistering must also end the conversion queue's timeout monitor thread.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("ConversionQueue$TimeoutMonitor")));
	}

	@Test
	void poolGrowsToMaxUnderLoadThenIdleProcessIsRecycled() throws Exception
	{
		// An idle timeout of 0 lets the idle process be recycled once the load ends.
		web.getContext().getInitParams().put("idlePDFGServiceTimeout", "0");
		// a process of an earlier test may still be on its way out
		List<ProcessHandle> earlier = converters();
		String token = register("webkit");
		List<CompletableFuture<HttpResponse<byte[]>>> requests = new ArrayList<>();
		for (int i = 0; i < 4; i++)
		{
			// Four concurrent conversions of a page that takes 700 ms to serve.
			requests.add(CompletableFuture.supplyAsync(() -> convertUnchecked(token, "/slow?700")));
		}
		int most = 0;
		// Samples the number of new converter processes every 50 ms until all four requests
		// finish.
		while (!CompletableFuture.allOf(requests.toArray(new CompletableFuture[0])).isDone())
		{
			most = Math.max(most, (int) converters().stream().filter(p -> !earlier.contains(p)).count());
			Thread.sleep(50);
		}
		for (CompletableFuture<HttpResponse<byte[]>> request : requests)
		{
			assertPdf(request.get());
		}
		// The test expects the settings to cap the pool at 2 processes, so two of the four
		// requests wait.
		assertEquals(2, most);
		// After the idle timeout only one converter is left.
		waitFor(() -> converters().size() == 1);
		assertTrue(log("htmltopdf_1_conversion").contains("is recycled due to idletimeout"));
	}

	@Test
	void calveNiaEngineConvertsAfterATimeout() throws Exception
	{
		web.getContext().getInitParams().put("maxService", "1");
		String token = register("calveNia");
		// A 1-second conversion timeout against a page taking 1500 ms must fail with
		// CONVERSION_TIMEOUT, and the next conversion must still work.
		assertError(500, "CONVERSION_TIMEOUT", convert(token, "/slow?1500", "1"));
		assertPdf(convert(token, "/invoice", null));
		// This engine starts no PdfgConverterServer process.
		assertTrue(converters().isEmpty());
	}

	@Test
	void refusedRequests() throws Exception
	{
		web.getContext().getInitParams().put("maxService", "1");
		// With one converter and a waiting queue of one, few concurrent requests are enough to
		// fill it.
		web.getContext().getInitParams().put("waitingQueueSize", "1");
		String token = register("webkit");
		// Dropping the first two characters makes the token wrong.
		assertError(500, "SERVER_AUTH_FAILURE", convert(token.substring(2), "/report", null));
		// malformed XML is refused and hands the only converter back for the conversions below
		assertEquals(500, post("convert", token, "conversionrequest", "<ConversionRequest>").statusCode());
		// The page server's 404 for /missing comes back as ContentNotFoundError.
		assertError(500, "ContentNotFoundError", convert(token, "/missing", null));
		// a request the converter refuses (code 0) is the client's error
		assertEquals(400, post("convert", token, "conversionrequest",
				"<ConversionRequest><Setting name=\"PageSize\" value=\"A4\"/></ConversionRequest>").statusCode());

		// one conversion running, one held by the dispatcher, one waiting: the queue is full
		List<CompletableFuture<HttpResponse<byte[]>>> accepted = new ArrayList<>();
		// Three 1000 ms conversions started 300 ms apart, so all three are in the service when the
		// fourth comes.
		for (int i = 0; i < 3; i++)
		{
			accepted.add(CompletableFuture.supplyAsync(() -> convertUnchecked(token, "/slow?1000")));
			Thread.sleep(300);
		}
		// The fourth is refused while the three accepted ones still complete.
		assertError(500, "QUEUE_FULL", convert(token, "/report", null));
		for (CompletableFuture<HttpResponse<byte[]>> request : accepted)
		{
			assertPdf(request.get());
		}
	}

	@Test
	void hungOrDeadConverterIsReplaced() throws Exception
	{
		web.getContext().getInitParams().put("maxService", "1");
		// One second before the start, so a crash log written by this test is counted even if file
		// times are coarse.
		long since = System.currentTimeMillis() - 1000;
		String token = register("webkit");
		long first = converters().get(0).pid();
		// A 1-second timeout against a 4000 ms page makes the only converter time out and be
		// replaced.
		assertError(500, "CONVERSION_TIMEOUT", convert(token, "/slow?4000", "1"));
		long second = waitForIdleConverter();
		assertNotEquals(first, second);
		assertTrue(log("htmltopdf_1_conversion").contains("is timed out during conversion"));

		// Killed one second into a 3000 ms page, so the conversion is in progress when the process
		// dies.
		CompletableFuture<HttpResponse<byte[]>> dying = CompletableFuture.supplyAsync(() -> convertUnchecked(token, "/slow?3000"));
		Thread.sleep(1000);
		converters().get(0).destroyForcibly();
		assertError(500, "CONVERSION_ERROR", dying.get());
		// the dead converter is not handed out again: the next convert waits for its replacement
		assertPdf(convert(token, "/report", null));
		assertNotEquals(second, waitForIdleConverter());
		assertTrue(log("htmltopdf_1_conversion").contains("Service is crashed"));
		// Only crash logs written since this test began are counted; the test expects exactly one.
		File[] crashLogs = LOGS.listFiles((dir, name) -> name.startsWith("PDFG_CRASHLOG_")
				&& new File(dir, name).lastModified() >= since);
		assertEquals(1, crashLogs.length);
		// The crash log must hold the page content that was being converted.
		assertTrue(Files.readString(crashLogs[0].toPath()).contains("Quarterly report"));
		// Deleted so a later run does not find it.
		crashLogs[0].delete();
	}

	private String register(String name) throws Exception
	{
		// Set first because post sends this field as the engine parameter.
		engine = name;
		HttpResponse<byte[]> response = post("register", "");
		assertEquals(200, response.statusCode());
		// The response body is the token itself.
		token = new String(response.body(), StandardCharsets.US_ASCII);
		return token;
	}

	private HttpResponse<byte[]> post(String action, String token, String... more) throws Exception
	{
		// Name and value pairs; extra pairs from more are appended after the fixed ones.
		List<String> params = new ArrayList<>(List.of("action", action, "serverid", "test-server", "engine", engine,
				"authtoken", token));
		params.addAll(List.of(more));
		return web.post(PATH, params.toArray(new String[0]));
	}

	private HttpResponse<byte[]> convert(String token, String page, String timeoutSeconds) throws Exception
	{
		String request = "<ConversionRequest><Setting name=\"SourceURL\" value=\"" + page(page) + "\"/></ConversionRequest>";
		// ConversionTimeout is sent only when a timeout is given.
		return timeoutSeconds == null ? post("convert", token, "conversionrequest", request)
				: post("convert", token, "conversionrequest", request, "ConversionTimeout", timeoutSeconds);
	}

	/**
	 * Wraps checked exceptions, since supplyAsync takes a supplier that cannot throw them.
	 */
	private HttpResponse<byte[]> convertUnchecked(String token, String page)
	{
		try
		{
			return convert(token, page, null);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String page(String path)
	{
		return "http://127.0.0.1:" + pages.getAddress().getPort() + path;
	}

	private static void assertPdf(HttpResponse<byte[]> response)
	{
		assertEquals(200, response.statusCode());
		assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(""));
		// The body must start with %PDF- and be longer than 1000 bytes.
		assertTrue(new String(response.body(), 0, 5, StandardCharsets.US_ASCII).equals("%PDF-") && response.body().length > 1000);
	}

	private static void assertError(int status, String code, HttpResponse<byte[]> response)
	{
		assertEquals(status, response.statusCode());
		// The error code also serves as the failure message.
		assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains(code), code);
	}

	/** Live converter processes started by this JVM. */
	private static List<ProcessHandle> converters()
	{
		// Descendants include processes started by children; the match is on the command line,
		// which may be absent, hence the empty default.
		return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
				.filter(p -> p.info().commandLine().orElse("").contains("PdfgConverterServer")).toList();
	}

	private static long waitForIdleConverter() throws Exception
	{
		waitFor(() -> {
			try
			{
				// An exception while reading the pool counts as not ready yet.
				return ServicePool.getPool("webkit").getIdleServices().size() == 1 && converters().size() == 1;
			}
			catch (Exception e)
			{
				return false;
			}
		});
		return converters().get(0).pid();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Checks up to 200 times at 100 ms intervals, about 20 seconds, then asserts once more so
		// a timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String log(String name) throws Exception
	{
		StringBuilder text = new StringBuilder();
		// Concatenates every file whose name starts with the given prefix, skipping .lck files.
		for (File file : LOGS.listFiles((dir, n) -> n.startsWith(name) && !n.endsWith(".lck")))
		{
			text.append(Files.readString(file.toPath()));
		}
		return text.toString();
	}
}
