/*
 * Stand-in for the HTML-to-PDF converter process (see HTML2PDFConverter.sh), run as a single-file
 * Java program: java PdfgConverterServer.java <port> <parent pid> <temp dir>.
 * Protocol, one message per connection on 127.0.0.1:<port>: six ASCII digits giving the length,
 * then the text. <InitializePDF.../> is answered "InitializePDF:PASSED"; <TerminatePDF.../> makes the
 * process exit 0; any other message is a conversion request of <Setting name=".." value=".."/>
 * elements: the page at SourceURL is rendered by wkhtmltopdf into DestFile and answered "PASSED",
 * or "ERROR_CODE:n,ERROR_MESSAGE:text" (code 0: the request lacks SourceURL or DestFile, or its
 * SourceURL starts with a dash).
 * Connections that send nothing are readiness probes and are ignored. The process exits when its
 * parent process ends.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PdfgConverterServer
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		File tempDir = new File(args[2]);
		ProcessHandle.of(Long.parseLong(args[1])).ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")))
		{
			while (true)
			{
				try (Socket client = server.accept())
				{
					Reader in = new InputStreamReader(client.getInputStream());
					String length = read(in, 6);
					if (length == null)
					{
						continue;
					}
					String message = read(in, Integer.parseInt(length));
					if (message == null)
					{
						continue;
					}
					Document doc = parse(message);
					String root = doc.getDocumentElement().getTagName();
					if (root.startsWith("Terminate"))
					{
						System.exit(0);
					}
					String reply = root.startsWith("Initialize") ? "InitializePDF:PASSED" : convert(doc, tempDir);
					Writer out = new OutputStreamWriter(client.getOutputStream());
					out.write(reply + "\n");
					out.flush();
				}
				catch (Exception e)
				{
					// a broken message fails its own connection only
				}
			}
		}
	}

	private static String read(Reader in, int length) throws Exception
	{
		char[] buf = new char[length];
		int n = 0;
		while (n < length)
		{
			int r = in.read(buf, n, length - n);
			if (r < 0)
			{
				return null;
			}
			n += r;
		}
		return new String(buf);
	}

	private static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String convert(Document doc, File tempDir) throws Exception
	{
		Map<String, String> settings = new HashMap<>();
		NodeList nodes = doc.getElementsByTagName("Setting");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element setting = (Element) nodes.item(i);
			settings.put(setting.getAttribute("name"), setting.getAttribute("value"));
		}
		String source = settings.get("SourceURL");
		String dest = settings.get("DestFile");
		if (source == null || source.startsWith("-") || dest == null)
		{
			return "ERROR_CODE:0,ERROR_MESSAGE:SourceURL and DestFile settings are required";
		}
		Process wk = new ProcessBuilder("wkhtmltopdf", "-q", source, dest).directory(tempDir)
				.redirectErrorStream(true).start();
		String output = new String(wk.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (wk.waitFor() == 0)
		{
			return "PASSED";
		}
		String[] lines = output.split("\n");
		return "ERROR_CODE:" + wk.exitValue() + ",ERROR_MESSAGE:" + lines[lines.length - 1].replace(',', ';');
	}
}
