/*
 * Reads an XML file of server entries and returns a map from each entry's name to its directory.
 * getInst parses the file with external entities and external DTD loading turned off. It then
 * walks every server element and uses text to take the first name and directory found beneath it.
 * Entries that lack either value are left out.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.InstallException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server instances of an installed server, read from its instances file:
 * one &lt;server&gt; element per instance, holding &lt;name&gt; and &lt;directory&gt;.
 */
public class InstanceList {

	/** Instance name to instance root folder. */
	public static Map<String, String> getInst(String serverInstancesXml) throws InstallException {
		Map<String, String> instMap = new HashMap<String, String>();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// These three features and the setting below keep the parser from reading external
			// entities or an external DTD, so only the named file is read.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new File(serverInstancesXml));
			NodeList servers = doc.getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++) {
				Element server = (Element) servers.item(i);
				String name = text(server, "name");
				String directory = text(server, "directory");
				// A later entry with the same name replaces the earlier one in the map.
				if (name != null && directory != null) {
					instMap.put(name, directory);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing file or malformed XML, reaches the caller as an
			// InstallException carrying the exception's text, and no partial map is returned.
			throw new InstallException(e.toString());
		}
		return instMap;
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// getElementsByTagName searches all descendants, not only direct children, so a nested
		// element of that name can match. The first match is trimmed, and null means the tag is
		// absent.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
