/*
 * Runs the hotfix install and uninstall actions through ExampleHost on a temporary server that has
 * two instances, then checks which files were replaced, added, deleted, backed up and restored.
 * makeServerAndPayload builds old files under server and new ones under hotfix, then loads the
 * example variables and points SERVER_ROOT and HOTFIX_DIR at these folders. The tests check single
 * files through read(), or compare whole-tree snapshots from files() taken before install and
 * after uninstall.
 */
package com.adobe.ia.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zerog.ia.api.pub.ExampleHost;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hotfix action run as the example host runs it, with its example variables, on a server with two instances. */
class InstallDataTest {

	/**
	 * JUnit gives each test a fresh folder, so no test sees files left by another test.
	 */
	@TempDir
	Path tmp;
	Path server;
	/**
	 * Each test gets a new instance, so a test can remove or override variables without affecting
	 * the others.
	 */
	Properties variables = new Properties();

	@BeforeEach
	void makeServerAndPayload() throws IOException {
		server = tmp.resolve("server");
		Path hotfix = tmp.resolve("hotfix");
		// instances.xml lists both instances with absolute directories inside the temporary tree.
		write(server.resolve("config/instances.xml"), "<servers>"
				+ "<server><name>cfusion</name><directory>" + server.resolve("cfusion") + "</directory></server>"
				+ "<server><name>instance2</name><directory>" + server.resolve("instance2") + "</directory></server></servers>");
		write(server.resolve("config/cfsetup/neo-runtime.xml"), "old");
		// Each instance gets a core.jar marked with its own name so the two backups can be told
		// apart, an empty lib/updates, and scripts and cfclasses folders that install is expected
		// to remove.
		for (String inst : new String[] {"cfusion", "instance2"}) {
			Path root = server.resolve(inst);
			write(root.resolve("lib/core.jar"), "old " + inst);
			Files.createDirectories(root.resolve("lib/updates"));
			write(root.resolve("wwwroot/CFIDE/administrator/index.cfm"), "old");
			write(root.resolve("wwwroot/CFIDE/scripts/old.js"), "old");
			write(root.resolve("wwwroot/WEB-INF/cfclasses/page.class"), "old");
		}
		// Only the main instance has a jetty folder, which holds the PDF servlet's old web.xml and
		// jar.
		Path jetty = server.resolve("cfusion/jetty");
		write(jetty.resolve("webapps/PDFgServlet/WEB-INF/web.xml"), "old");
		write(jetty.resolve("webapps/PDFgServlet/WEB-INF/lib/pdfg.jar"), "old");
		// The Solr settings name a solrhome inside the main instance's jetty folder.
		write(server.resolve("cfusion/lib/neo-solr.xml"), "<wddxPacket><data><struct><var name='solrhome'><string>"
				+ jetty.resolve("multicore") + "</string></var></struct></data></wddxPacket>");

		// The payload's wwwroot and cfusion/lib go to every instance, updates goes to each
		// lib/updates, config goes to the server root, and cfusion/jetty goes to the main
		// instance's jetty folder, as the assertions below show.
		write(hotfix.resolve("config/cfsetup/neo-runtime.xml"), "new");
		write(hotfix.resolve("updates/hf-2.jar"), "new");
		write(hotfix.resolve("wwwroot/CFIDE/administrator/index.cfm"), "new");
		write(hotfix.resolve("wwwroot/CFIDE/hotfix/new.cfm"), "new");
		write(hotfix.resolve("cfusion/lib/core.jar"), "new");
		write(hotfix.resolve("cfusion/lib/hotfix-new.jar"), "new");
		write(hotfix.resolve("cfusion/jetty/webapps/PDFgServlet/WEB-INF/web.xml"), "new");
		write(hotfix.resolve("cfusion/jetty/webapps/PDFgServlet/WEB-INF/lib/pdfg-new.jar"), "new");

		// The path is relative, so the test must run from the project folder; the two lines below
		// replace the example file's locations.
		try (InputStream in = new FileInputStream("stubs/src/main/java/com/zerog/ia/api/pub/example-hotfix.properties")) {
			variables.load(in);
		}
		variables.setProperty("SERVER_ROOT", server.toString());
		variables.setProperty("HOTFIX_DIR", hotfix.toString());
	}

	@Test
	void installUpdatesBothInstancesAndBacksUpWhatItReplacesOrDeletes() throws Exception {
		ExampleHost.run("install", variables);

		assertEquals("new", read("config/cfsetup/neo-runtime.xml"));
		// JETTY_PATH is unset: the main instance's own jetty is updated, the other instance gets none
		assertEquals("new", read("cfusion/jetty/webapps/PDFgServlet/WEB-INF/web.xml"));
		assertEquals("new", read("cfusion/jetty/webapps/PDFgServlet/WEB-INF/lib/pdfg-new.jar"));
		assertFalse(Files.exists(server.resolve("instance2/jetty")));
		for (String inst : new String[] {"cfusion", "instance2"}) {
			String backup = inst + "/hf-updates/hf-2/backup/";
			assertFalse(Files.exists(server.resolve(inst + "/wwwroot/CFIDE/scripts")));
			assertFalse(Files.exists(server.resolve(inst + "/wwwroot/WEB-INF/cfclasses")));
			assertEquals("old", read(backup + "wwwroot/CFIDE/scripts/old.js"));
			assertEquals("old", read(backup + "wwwroot/WEB-INF/cfclasses/page.class"));
			assertEquals("new", read(inst + "/wwwroot/CFIDE/administrator/index.cfm"));
			assertEquals("old", read(backup + "wwwroot/CFIDE/administrator/index.cfm"));
			assertEquals("new", read(inst + "/wwwroot/CFIDE/hotfix/new.cfm"));
			assertEquals("new", read(inst + "/lib/core.jar"));
			assertEquals("old " + inst, read(backup + "lib/core.jar"));
			assertEquals("new", read(inst + "/lib/hotfix-new.jar"));
			assertEquals("new", read(inst + "/lib/updates/hf-2.jar"));
			// The backup holds the new update jar too, while a file that exists only in the hotfix
			// (hotfix-new.jar) has nothing to back up.
			assertEquals("new", read(backup + "lib/updates/hf-2.jar"));
			assertFalse(Files.exists(server.resolve(backup + "lib/hotfix-new.jar")));
		}
		// Server-wide config and the jetty files are backed up only under the main instance's
		// backup folder.
		assertEquals("old", read("cfusion/hf-updates/hf-2/backup/config/cfsetup/neo-runtime.xml"));
		assertEquals("old", read("cfusion/hf-updates/hf-2/backup/jetty/webapps/PDFgServlet/WEB-INF/web.xml"));
	}

	@Test
	void uninstallRemovesWhatInstallAddedAndRestoresEveryBackedUpFile() throws Exception {
		// files() counts only regular files, so empty folders left behind by uninstall do not
		// break the equality check.
		Map<String, String> before = files();
		ExampleHost.run("install", variables);
		ExampleHost.run("uninstall", variables);

		assertEquals(before, files());
		assertFalse(Files.exists(server.resolve("cfusion/hf-updates/hf-2/backup")));
		assertFalse(Files.exists(server.resolve("instance2/hf-updates/hf-2/backup")));
	}

	@Test
	void uninstallPutsNoServerBundleIntoTheDefaultInstance() throws Exception {
		// The bundle exists at the server root and in the hotfix; uninstall must restore it there
		// without creating a bundles folder in cfusion.
		write(server.resolve("bundles/rb_fr.properties"), "old");
		write(tmp.resolve("hotfix/bundles/rb_fr.properties"), "new");
		ExampleHost.run("install", variables);
		ExampleHost.run("uninstall", variables);

		assertFalse(Files.exists(server.resolve("cfusion/bundles")));
	}

	@Test
	void installWithoutInstalledUpdateLevelThrowsAsTheCodeParsesIt() {
		// Without this variable, install fails with the exception its number parsing throws.
		variables.remove("INSTALLED_UPDATE_LEVEL");

		assertThrows(NumberFormatException.class, () -> ExampleHost.run("install", variables));
	}

	@Test
	void installUpdatesTheAddOnServicesInTheirOwnFolderUnderTheProgramsFolder() throws Exception {
		// Reverse path order visits children before their parents, so each folder is already empty
		// when it is deleted; this removes the main instance's jetty folder entirely.
		try (Stream<Path> jetty = Files.walk(server.resolve("cfusion/jetty"))) {
			jetty.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Path addOns = tmp.resolve("programs/ColdFusionAdd-onServices");
		write(addOns.resolve("webapps/PDFgServlet/WEB-INF/web.xml"), "old");
		variables.setProperty("PROGRAMS_DIR", tmp.resolve("programs").toString());
		ExampleHost.run("install", variables);

		assertEquals("new", Files.readString(addOns.resolve("webapps/PDFgServlet/WEB-INF/web.xml")));
		assertEquals("new", Files.readString(addOns.resolve("webapps/PDFgServlet/WEB-INF/lib/pdfg-new.jar")));
		// The add-on files go to ColdFusionAdd-onServices under PROGRAMS_DIR, and nothing is
		// written straight into the programs folder.
		assertFalse(Files.exists(tmp.resolve("programs/webapps")));
	}

	@Test
	void aHotfixFileThatCannotBeCopiedFailsTheInstall() throws Exception {
		// A folder with a file in it now sits where hotfix-new.jar must be written, so the copy
		// into instance2 fails.
		write(server.resolve("instance2/lib/hotfix-new.jar/in-the-way"), "x");

		assertThrows(com.zerog.ia.api.pub.InstallException.class, () -> ExampleHost.run("install", variables));
	}

	@Test
	void aBackedUpFileThatCannotBeRestoredStaysInTheBackup() throws Exception {
		ExampleHost.run("install", variables);
		// Replacing the restored target with a non-empty folder makes the restore fail for
		// instance2 only; its backup copy must survive, while cfusion is still restored.
		Files.delete(server.resolve("instance2/lib/core.jar"));
		write(server.resolve("instance2/lib/core.jar/in-the-way"), "x");
		ExampleHost.run("uninstall", variables);

		assertEquals("old instance2", read("instance2/hf-updates/hf-2/backup/lib/core.jar"));
		assertEquals("old cfusion", read("cfusion/lib/core.jar"));
	}

	@Test
	void anInstanceListedButNoLongerOnTheServerIsSkipped() throws Exception {
		// "gone" is neither in instances.xml nor on disk, so both actions skip it, and the round
		// trip still leaves the tree as it was.
		variables.setProperty("INSTANCE_LIST", "cfusion,gone,instance2");
		Map<String, String> before = files();
		ExampleHost.run("install", variables);
		assertEquals("new", read("instance2/lib/core.jar"));
		ExampleHost.run("uninstall", variables);

		assertEquals(before, files());
	}

	private String read(String path) throws IOException {
		return Files.readString(server.resolve(path));
	}

	/** Every file of the server, by relative path, with its content. */
	private Map<String, String> files() throws IOException {
		// The TreeMap keeps paths sorted, so a failing comparison lists files in a stable order.
		Map<String, String> files = new TreeMap<String, String>();
		try (Stream<Path> paths = Files.walk(server)) {
			// The cast lets the stream be iterated in a for loop, so the IOException from
			// readString propagates instead of having to be caught inside a lambda.
			for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				files.put(server.relativize(p).toString(), Files.readString(p));
			}
		}
		return files;
	}

	private static void write(Path file, String text) throws IOException {
		// Parent folders are created as needed, and an existing file is overwritten.
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
}
