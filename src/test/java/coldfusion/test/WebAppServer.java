package coldfusion.test;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: runs src/main/webapp in-process as a Jetty 9.4 web application on 127.0.0.1 at a free
 * port, with the classes of the test classpath, and speaks HTTP to it.
 */
public class WebAppServer implements AutoCloseable
{
	private final Server server = new Server();
	private final WebAppContext context = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/");
	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private ServerConnector connector;
	private final File serverRoot = newServerRoot();

	/** The servlets that web.xml names: a test compiled with this helper gets them compiled too. */
	static final Class<?>[] SERVLETS = { coldfusion.server.StartServlet.class, coldfusion.CfmServlet.class, coldfusion.pdf.service.remote.PDFGServlet.class };

	/**
	 * The web application starts the server over a copy of the shipped server root
	 * (src/main/webapp/WEB-INF/cfusion) in a temporary folder, where the test writes the licence-agreement
	 * line that an operator writes; without it the start would stop the JVM. An override descriptor
	 * names that root in place of web.xml's.
	 */
	private File newServerRoot()
	{
		try
		{
			File root = java.nio.file.Files.createTempDirectory("cfroot").toFile();
			File lib = new File(root, "lib");
			lib.mkdirs();
			for (File f : new File("src/main/webapp/WEB-INF/cfusion/lib").listFiles())
			{
				if (f.isFile())
				{
					java.nio.file.Files.copy(f.toPath(), new File(lib, f.getName()).toPath());
				}
			}
			java.nio.file.Files.writeString(new File(lib, "licenseinfo.properties").toPath(), "EULA_ACCEPTED=true\n");
			File override = new File(root, "override-web.xml");
			java.nio.file.Files.writeString(override.toPath(), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
					+ "<context-param><param-name>" + coldfusion.server.StartServlet.ROOT_PARAMETER + "</param-name><param-value>"
					+ root.getPath() + "</param-value></context-param></web-app>");
			context.setOverrideDescriptor(override.getPath());
			return root;
		}
		catch (java.io.IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** The server root the web application uses. */
	public File getServerRoot()
	{
		return serverRoot;
	}

	public WebAppServer start() throws Exception
	{
		connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		return this;
	}

	/** The web application, e.g. to change a context parameter that is read per request. */
	public WebAppContext getContext()
	{
		return context;
	}

	public URI uri(String path)
	{
		return URI.create("http://127.0.0.1:" + connector.getLocalPort() + path);
	}

	/** POSTs the name/value pairs form-encoded to path. */
	public HttpResponse<byte[]> post(String path, String... nameValuePairs) throws Exception
	{
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValuePairs.length; i += 2)
		{
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValuePairs[i], StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(nameValuePairs[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest request = HttpRequest.newBuilder(uri(path)).timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	@Override
	public void close() throws Exception
	{
		server.stop();
	}
}
