/*
 * Starts the server in a child JVM and talks LSP to it over the process streams through a proxy
 * client, as an editor would. Class setup writes a valid and a malformed XML file into a temporary
 * workspace. It sends one good query and one with an invalid XPath, then opens a one-line Java
 * document. All tests share that state. Messages the server sends to the client are collected for
 * assertions, and teardown checks that the process exits with 0.
 */
package com.jalratia.jdt.lsp;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.*;
import org.junit.*;

import com.google.gson.JsonParser;

/**
 * 以子进程启动服务端，像编辑器一样与它对话。
 */
public class JalraTiaLanguageServerTest {

    private static final String URI = "file:///Demo.java";
    private static final String JAVA = "class Demo { String a = \"user\", b = \"\", c = \"user.name\"; int x; }";
    /**
     * StringBuffer is synchronized; it is appended from the launcher's listening thread while
     * tests read it.
     */
    private static final StringBuffer messages = new StringBuffer();
    private static Path workspace;
    private static Process process;
    private static LanguageServer server;
    private static ServerCapabilities capabilities;

    @BeforeClass
    public static void start() throws Exception {
        workspace = Files.createTempDirectory("jalratia");
        // The first entry spans lines so trimming is tested; the second key holds double quotes to
        // test escaping. The comment line also contains user.name.
        Files.writeString(workspace.resolve("messages.xml"), "<properties>\n  <!-- user.name -->\n  <entry key=\"user.name\">\n"
                + "    Name\n  </entry>\n  <entry key='say \"hi\"'>Hello user</entry>\n</properties>\n");
        // The unclosed tag makes parsing fail, which produces the warning message.
        Files.writeString(workspace.resolve("broken.xml"), "<a>");
        // The child runs with the same JDK and classpath; stderr is discarded.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                JalraTiaLauncher.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The proxy answers every client method with null and records only calls whose first
        // argument is MessageParams.
        LanguageClient client = (LanguageClient) Proxy.newProxyInstance(LanguageClient.class.getClassLoader(),
                new Class<?>[] { LanguageClient.class }, (proxy, method, args) -> {
                    if (args[0] instanceof MessageParams message) {
                        messages.append(message.getType() + " " + message.getMessage() + "\n");
                    }
                    return null;
                });
        // The client launcher reads the server's stdout and writes to its stdin.
        Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(client, process.getInputStream(), process.getOutputStream());
        launcher.startListening();
        server = launcher.getRemoteProxy();
        capabilities = server.initialize(new InitializeParams()).get().getCapabilities();
        // Both queries share this template and differ only in the XPath filled in for %s.
        String query = "{\"pathRegex\": \"xml$\", \"xpath\": \"%s\", \"isTrim\": true, \"type\": \"message\", \"searchRootPath\": \""
                + workspace + "\"}";
        // The second XPath is unclosed, which provokes the "Invalid XPath" error.
        String settings = "{\"jalratia\": {\"queries\": [" + query.formatted("//entry/@key") + ", " + query.formatted("//entry[@key") + "]}}";
        server.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(JsonParser.parseString(settings)));
        server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(URI, "java", 1, JAVA)));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Shutdown comes before exit, whose System.exit(0) in the server gives the exit code
        // checked below.
        server.shutdown().get();
        server.exit();
        assertEquals(0, process.onExit().get(20, TimeUnit.SECONDS).exitValue());
    }

    // 字面量内容的起点
    private static Position at(String literal) {
        // Adding 1 skips the opening quote. For the empty literal, the first "" in JAVA is the
        // value of b.
        return new Position(0, JAVA.indexOf('"' + literal + '"') + 1);
    }

    private static List<CompletionItem> complete(Position position) throws Exception {
        return server.getTextDocumentService().completion(new CompletionParams(new TextDocumentIdentifier(URI), position)).get().getLeft();
    }

    private static List<? extends Location> define(Position position) throws Exception {
        return server.getTextDocumentService().definition(new DefinitionParams(new TextDocumentIdentifier(URI), position)).get().getLeft();
    }

    @Test
    public void initializeAnswersCapabilities() {
        assertEquals(TextDocumentSyncKind.Full, capabilities.getTextDocumentSync().getLeft());
        assertNotNull(capabilities.getCompletionProvider());
        assertTrue(capabilities.getDefinitionProvider().getLeft());
    }

    @Test
    public void queriesReadFilesReportErrorsAndFollowChanges() throws Exception {
        // The first item is the user.name entry, whose multi-line content was trimmed to Name.
        List<CompletionItem> items = complete(at("user.name"));
        assertEquals("Name", items.get(0).getDocumentation().getLeft());
        assertTrue(messages.toString().contains("Error Invalid XPath: //entry[@key\n"));
        assertTrue(messages.toString().contains("Warning Cannot read " + workspace.resolve("broken.xml")));
        Files.writeString(workspace.resolve("more.xml"), "<entry key=\"order.new\">x</entry>");
        // An empty change list still triggers a full re-read. The empty literal then matches every
        // key, including order.new from the new file.
        server.getWorkspaceService().didChangeWatchedFiles(new DidChangeWatchedFilesParams(List.of()));
        assertTrue(complete(at("")).stream().anyMatch(item -> item.getLabel().equals("order.new")));
    }

    @Test
    public void completionByKeyAndByValue() throws Exception {
        List<CompletionItem> items = complete(at("user"));
        // user.name matches by key and say "hi" matches by its value Hello user. order.new, whose
        // value is x, matches neither, so the count holds whichever test runs first.
        assertEquals(2, items.size());
        assertEquals("user.name", items.get(0).getFilterText());
        TextEdit edit = items.get(1).getTextEdit().getLeft();
        assertEquals("Hello user", items.get(1).getFilterText());
        assertEquals("say \\\"hi\\\"", edit.getNewText());
        // The range covers exactly the four characters of user between the quotes.
        assertEquals(new Range(at("user"), new Position(0, at("user").getCharacter() + 4)), edit.getRange());
        // A position outside any literal gets no items.
        assertTrue(complete(new Position(0, JAVA.indexOf("int x"))).isEmpty());
    }

    @Test
    public void definitionOfKey() throws Exception {
        List<? extends Location> found = define(at("user.name"));
        assertEquals(1, found.size());
        assertEquals(workspace.resolve("messages.xml").toUri().toString(), found.get(0).getUri());
        // 第 1 行的注释也含该键，定义在第 2 行
        assertEquals(2, found.get(0).getRange().getStart().getLine());
        // Definition needs an exact key, and user is only a prefix.
        assertTrue(define(at("user")).isEmpty());
    }
}
