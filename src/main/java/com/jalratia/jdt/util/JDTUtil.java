package com.jalratia.jdt.util;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.StringLiteral;

public class JDTUtil {

    /**
     * 判断给定的源代码在指定的位置是否处于字符串字面量之内。
     *
     * @param source 整个 Java 源代码文件的内容。
     * @param offset 要检查的字符偏移量（通常是 vscode 光标的位置）。
     * @return 如果位置在字符串中，返回 true，否则返回 false。
     */
    public static boolean isInsideStringLiteral(String source, int offset) {
        // Reparses the whole source on every call. Text blocks are TextBlock nodes, not
        // StringLiteral, so offsets inside them return false.
        CompilationUnit cu = parse(source);

        // 使用 NodeFinder 找到在给定偏移量处的 AST 节点。
        ASTNode current = NodeFinder.perform(cu, offset, 0);

        // 向上遍历父节点，直到根节点。
        while (current != null) {
            // A literal's range includes its quotes, so an offset on either quote counts as
            // inside.
            if (current instanceof StringLiteral) {
                // 找到了！这证明偏移量 'offset' 确实处于一个 StringLiteral 的范围内。
                return true;
            }
            current = current.getParent();
        }

        // 遍历到了根节点都没有找到 StringLiteral 节点，说明不在字符串内。
        return false;
    }

    // 把整个 Java 源代码解析为 CompilationUnit
    public static CompilationUnit parse(String source) {
        // No classpath or bindings are set, so only a syntax tree is built.
        ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
        parser.setSource(source.toCharArray());
        parser.setKind(ASTParser.K_COMPILATION_UNIT);
        return (CompilationUnit) parser.createAST(null);
    }

    /**
     * Returns the unescaped value, or null when cu is null or no literal covers the offset.
     */
    public static String getStringLiteralValueAt(CompilationUnit cu, int offset) {
        if (cu == null) {
            return null;
        }
        // NodeFinder.perform: 查找覆盖指定偏移量的最精确的 ASTNode
        ASTNode current = NodeFinder.perform(cu, offset, 0);

        // 向上遍历父节点，直到找到根节点或 StringLiteral
        while (current != null) {
            if (current instanceof StringLiteral) {
                // 找到了 StringLiteral 节点，获取其实际值并返回。
                // getLiteralValue() 会自动处理 Java 的转义字符。
                return ((StringLiteral) current).getLiteralValue();
            }
            current = current.getParent();
        }

        // 未找到包裹此位置的 StringLiteral
        return null;
    }

    /**
     * Returns node itself if it is a StringLiteral; returns null for a null node.
     */
    public static StringLiteral findStringLiteral(ASTNode node) {
        // 向上遍历，直到找到一个 StringLiteral 父节点
        ASTNode current = node;
        while (current != null) {
            if (current instanceof StringLiteral) {
                return (StringLiteral) current;
            }
            current = current.getParent();
        }
        return null; // 未找到包裹此位置的 StringLiteral
    }
}
