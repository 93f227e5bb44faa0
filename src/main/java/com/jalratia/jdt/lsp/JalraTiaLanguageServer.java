/*
 * Keeps the full text of each open document, loads key/value entries from files chosen by the
 * configured queries, and offers completion and go-to-definition inside Java string literals. A
 * configuration change rebuilds the query list and then re-reads the entries. A watched-file
 * change re-reads them with the current queries. Completion and definition reparse the stored
 * text, turn the LSP position into an offset, and match the literal under the cursor against the
 * shared entries list. Configuration errors and read failures are sent through the client, so
 * connect must come before them.
 */
package com.jalratia.jdt.lsp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.jdt.core.dom.*;
import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.services.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalratia.jdt.lsp.setting.QueryConfig;
import com.jalratia.jdt.util.JDTUtil;
import com.jalratia.jdt.util.StringUtils;

/**
 * LSP 服务端：按查询设置读取配置文件中的键值，在字符串字面量中补全并跳转到定义。
 */
public class JalraTiaLanguageServer implements LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {

    /**
     * Set by connect; didChangeConfiguration and log call it.
     */
    private LanguageClient client;
    // 打开的文档：URI -> 全文
    private final Map<String, String> documents = new HashMap<>();
    /**
     * Each rebuild assigns a fresh list instead of clearing the old one.
     */
    private List<QueryConfig> queries = new ArrayList<>();
    private List<DataEntry> entries = new ArrayList<>();

    @Override
    public void connect(LanguageClient client) {
        this.client = client;
    }

    @Override
    public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
        ServerCapabilities capabilities = new ServerCapabilities();
        // With full sync every change carries the whole new text, which is why didChange keeps
        // only the first content change.
        capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
        capabilities.setCompletionProvider(new CompletionOptions());
        capabilities.setDefinitionProvider(true);
        return CompletableFuture.completedFuture(new InitializeResult(capabilities));
    }

    @Override
    public CompletableFuture<Object> shutdown() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void exit() {
        System.exit(0);
    }

    @Override
    public TextDocumentService getTextDocumentService() {
        return this;
    }

    @Override
    public WorkspaceService getWorkspaceService() {
        return this;
    }

    @Override
    public void didOpen(DidOpenTextDocumentParams params) {
        documents.put(params.getTextDocument().getUri(), params.getTextDocument().getText());
    }

    @Override
    public void didChange(DidChangeTextDocumentParams params) {
        // Under full sync the first change holds the complete text, so it replaces the stored
        // copy.
        documents.put(params.getTextDocument().getUri(), params.getContentChanges().get(0).getText());
    }

    @Override
    public void didClose(DidCloseTextDocumentParams params) {
        documents.remove(params.getTextDocument().getUri());
    }

    @Override
    public void didSave(DidSaveTextDocumentParams params) {
    }

    @Override
    public void didChangeConfiguration(DidChangeConfigurationParams params) {
        JsonObject settings = (JsonObject) params.getSettings();
        List<QueryConfig> list = new ArrayList<>();
        // Every query object must carry pathRegex, xpath, isTrim, type and searchRootPath.
        for (JsonElement element : settings.getAsJsonObject("jalratia").getAsJsonArray("queries")) {
            JsonObject query = element.getAsJsonObject();
            String xpath = query.get("xpath").getAsString();
            try {
                list.add(new QueryConfig(query.get("pathRegex").getAsString(), xpath, query.get("isTrim").getAsBoolean(),
                        query.get("type").getAsString(), query.get("searchRootPath").getAsString()));
            } catch (XPathExpressionException e) {
                client.showMessage(new MessageParams(MessageType.Error, "Invalid XPath: " + xpath));
            }
        }
        // The queries are replaced only after the whole array has been parsed, and the entries are
        // then re-read with them.
        queries = list;
        readEntries();
    }

    @Override
    public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
        // The list of changed files is ignored; every query is re-run from its root.
        readEntries();
    }

    // 按当前的查询重新读取所有配置文件
    private void readEntries() {
        List<DataEntry> list = new ArrayList<>();
        for (QueryConfig query : queries) {
            // Files.walk recurses below searchRootPath. The pattern uses find, so "xml$" matches
            // any path that ends in xml.
            try (Stream<Path> files = Files.walk(Path.of(query.data.searchRootPath))) {
                for (Path file : files.filter(path -> Files.isRegularFile(path)
                        && query.data.pathPattern.matcher(path.toString()).find()).toList()) {
                    // A file that fails to read is logged and skipped, and the walk goes on; a
                    // root that cannot be walked logs the root instead.
                    try {
                        list.addAll(XmlEntryReader.read(query.data, file));
                    } catch (Exception e) {
                        log(file, e);
                    }
                }
            } catch (IOException e) {
                log(query.data.searchRootPath, e);
            }
        }
        entries = list;
    }

    private void log(Object source, Exception e) {
        client.logMessage(new MessageParams(MessageType.Warning, "Cannot read " + source + ": " + e.getMessage()));
    }

    @Override
    public CompletableFuture<Either<List<CompletionItem>, CompletionList>> completion(CompletionParams params) {
        List<CompletionItem> items = new ArrayList<>();
        String text = documents.get(params.getTextDocument().getUri());
        // The whole document is reparsed on each request.
        CompilationUnit cu = JDTUtil.parse(text);
        int offset = offset(cu, params);
        // Outside a string literal the answer is an empty list.
        if (JDTUtil.isInsideStringLiteral(text, offset)) {
            StringLiteral literal = JDTUtil.findStringLiteral(NodeFinder.perform(cu, offset, 0));
            String word = literal.getLiteralValue();
            // 替换引号之间的全部内容
            int start = literal.getStartPosition() + 1;
            // The range covers the literal's source text without its quotes: for "user" the length
            // is 6, so the range runs from start to start + 4.
            Range range = new Range(position(cu, start), position(cu, start + literal.getLength() - 2));
            for (DataEntry entry : entries) {
                // The key is tried before the value, and substring matching lets an empty literal
                // match every entry. For "user", the key user.name matches by key, while an entry
                // whose value is "Hello user" matches by value.
                if (entry.key.contains(word)) {
                    entry.setMatchedField(entry.key);
                } else if (entry.value.contains(word)) {
                    entry.setMatchedField(entry.value);
                } else {
                    continue;
                }
                CompletionItem item = new CompletionItem(entry.key);
                item.setDetail(entry.type + " " + entry.fileName);
                item.setDocumentation(entry.value);
                // The client filters on whichever field matched, so a match by value stays visible
                // while the typed text is not in the key.
                item.setFilterText(entry.getMatchedField());
                // The key is escaped before insertion; a key such as say "hi" is inserted as say
                // \"hi\".
                item.setTextEdit(Either.forLeft(new TextEdit(range, StringUtils.escapeMinimal(entry.key))));
                items.add(item);
            }
        }
        return CompletableFuture.completedFuture(Either.forLeft(items));
    }

    @Override
    public CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> definition(DefinitionParams params) {
        CompilationUnit cu = JDTUtil.parse(documents.get(params.getTextDocument().getUri()));
        // Definition needs exact equality with a key, unlike completion's substring match.
        String key = JDTUtil.getStringLiteralValueAt(cu, offset(cu, params));
        List<Location> locations = new ArrayList<>();
        for (DataEntry entry : entries) {
            if (entry.key.equals(key)) {
                // It points to column 0 of the entry's line as an empty range.
                Position start = new Position(entry.lineNumber, 0);
                locations.add(new Location(Path.of(entry.filePath).toUri().toString(), new Range(start, start)));
            }
        }
        return CompletableFuture.completedFuture(Either.forLeft(locations));
    }

    private static int offset(CompilationUnit cu, TextDocumentPositionParams params) {
        // JDT lines are 1-based and LSP lines are 0-based; columns are 0-based in both.
        return cu.getPosition(params.getPosition().getLine() + 1, params.getPosition().getCharacter());
    }

    private static Position position(CompilationUnit cu, int offset) {
        // This is the inverse of offset: the line goes back to 0-based and the column is used as
        // it is.
        return new Position(cu.getLineNumber(offset) - 1, cu.getColumnNumber(offset));
    }
}
