/*
 * Starts the language server over standard input and output, sending protocol tracing to standard
 * error because standard output carries the protocol itself. The client proxy is connected before
 * listening starts, so the server can reach the client when the first request arrives. The main
 * thread then blocks until the listener ends, and the process always exits explicitly.
 */
package com.jalratia.jdt.lsp;

import java.io.PrintWriter;
import java.util.concurrent.Future;

import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * LSP 服务端启动器
 *
 */
public class JalraTiaLauncher {

    public static void main(String[] args) {
        try {
            JalraTiaLanguageServer server = new JalraTiaLanguageServer();

            // 将标准错误作为LSP追踪的输出通道
            PrintWriter traceWriter = new PrintWriter(System.err);

            // 使用便捷的 LSPLauncher 创建启动器，并传入 traceWriter
            Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(server, System.in, System.out, false, traceWriter);

            // 将客户端代理连接到服务端实例
            server.connect(launcher.getRemoteProxy());

            // 在单独的线程中启动监听
            Future<Void> listening = launcher.startListening();
            // get returns when the input stream closes and throws if listening fails; either way
            // the finally block exits with status 0 before the outer catch can run.
            try {
                // 等待监听线程结束
                listening.get();
            } finally {
                System.err.println("LSP Server is shutting down...");
                // 确保进程完全退出
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // Status 1 is reached only for failures before listening begins, such as creating the
            // launcher or connecting.
            System.exit(1);
        }
    }
}
