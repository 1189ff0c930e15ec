package coldfusion.vfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.net.TagPage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ram:// files as the web application serves them: cfhttp in a page saves into them, a component stored in
 * them is created from a page (the server maps /inmem to ram:///inmem) and a page stored in them is included,
 * and the server's and the application's in-memory switches refuse them.
 */
class InMemoryFilesTest {

    static TagPage pages;
    static RuntimeServiceImpl rs;

    @BeforeAll
    static void start() throws Exception {
        pages = new TagPage();
        pages.run("started");
        rs = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        rs.getMappings().put("/inmem", "ram:///inmem");
    }

    @AfterAll
    static void stop() throws Exception {
        pages.close();
    }

    static void store(String path, String text) throws Exception {
        try (OutputStream out = new VFile(path).getOutputStream(false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @BeforeEach
    void storeTemplates() throws Exception {
        new VFile("ram:///inmem").getFileObject().createFolder();
        store("ram:///inmem/show.cfm", "<cfset e = new Dog()><cfoutput>#createObject(\"component\", \"inmem.Dog\").sound#,#e.sound#</cfoutput>");
        store("ram:///inmem/Dog.cfc", "component { this.sound = \"woof\"; }");
    }

    /** A page that includes /inmem/show.cfm, in the application its cfapplication tag names, if any. */
    static String include(String cfapplication) throws Throwable {
        return pages.run(cfapplication + "<cfinclude template=\"/inmem/show.cfm\">");
    }

    static String cfhttp(String file) throws Exception {
        return pages.run("<cftry><cfhttp url=\"" + pages.server.uri("/data.cfm") + "\" path=\"ram://\" file=\"" + file + "\"></cfhttp>"
                + "<cfoutput>#cfhttp.statusCode#</cfoutput><cfcatch type=\"any\"><cfoutput>#cfcatch.getMessage()#</cfoutput></cfcatch></cftry>");
    }

    @Test
    void cfhttpSavesTheResponseInMemoryOnly() throws Throwable {
        java.nio.file.Files.writeString(pages.web.resolve("data.cfm"), "in memory");
        assertEquals("200 OK", cfhttp("saved.txt"));
        try (InputStream in = VFSFileFactory.getInputStream("ram:///saved.txt")) {
            assertArrayEquals("in memory".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        // java.io.File would have taken ram:///saved.txt as ram:/saved.txt under the working directory
        assertFalse(new File("ram:").exists());
        assertFalse(pages.web.resolve("saved.txt").toFile().exists());
    }

    @Test
    void ramPagesAreIncludedAndRamComponentsCreated() throws Throwable {
        assertEquals("woof", pages.run("<cfoutput>#createObject(\"component\", \"inmem.Dog\").sound#</cfoutput>"));
        assertEquals("woof,woof", include(""));
    }

    @Test
    void switchedOffRamPathsAreRefused() throws Throwable {
        assertEquals("500 The in-memory file system is disabled for this application.",
                include("<cfapplication name=\"noram\" inmemoryfilesystem=\"#{enabled: false}#\">"));

        rs.setEnableInMemoryFileSystem(false);
        try {
            assertEquals("The in-memory file system is disabled on this server.", cfhttp("refused.txt"));
            assertEquals("500 The in-memory file system is disabled on this server.", pages.run("<cfset d = createObject(\"component\", \"inmem.Dog\")>"));
        } finally {
            rs.setEnableInMemoryFileSystem(true);
        }
        // switching it off cleaned the in-memory files
        assertFalse(new VFile("ram:///inmem/show.cfm").exists());
    }

    @Test
    void ramFoldersAnswerAsFolders() throws Throwable {
        assertEquals("woof,woof", include(""));
        // changed without a new modified time, the page stays as it was loaded until its folder leaves the template cache
        long modified = new VFile("ram:///inmem/show.cfm").lastModified();
        store("ram:///inmem/show.cfm", "changed");
        new VFile("ram:///inmem/show.cfm").getFileObject().getContent().setLastModifiedTime(modified);
        assertEquals("woof,woof", include(""));
        assertTrue(VFSFileFactory.exists(VFSFileFactory.getFileObject("ram:///inmem")));
        rs.clearTemplateFolderFromCache("ram:///inmem", false);
        assertEquals("changed", include(""));
        // a later modified time has it translated again
        store("ram:///inmem/show.cfm", "again");
        new VFile("ram:///inmem/show.cfm").getFileObject().getContent().setLastModifiedTime(modified + 2000);
        assertEquals("again", include(""));
    }
}
