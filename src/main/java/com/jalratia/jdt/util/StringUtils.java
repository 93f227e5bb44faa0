package com.jalratia.jdt.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.LookupTranslator;

public class StringUtils {
    /**
     * 一个只包含最基本 Java 转义规则的 CharSequenceTranslator。
     * 它避免了转义非 ASCII 字符和 Java 之外的其他语言的转义序列。
     */
    private static final CharSequenceTranslator CUSTOM_JAVA_ESCAPER;

    static {
        // 定义最小转义规则的映射表
        Map<CharSequence, CharSequence> lookupMap = new HashMap<>();
        // Each input position is translated once and never rescanned, so backslashes added by one
        // rule are not escaped again: "C:\x" becomes \"C:\\x\". Other control and non-ASCII
        // characters pass through unchanged.
        lookupMap.put("\"", "\\\"");
        lookupMap.put("\\", "\\\\"); // 注意：双反斜杠被翻译为单反斜杠，所以这里需要 4 个
        lookupMap.put("\b", "\\b");
        lookupMap.put("\n", "\\n");
        lookupMap.put("\r", "\\r");
        lookupMap.put("\f", "\\f");
        lookupMap.put("\t", "\\t");

        // 使用 AggregateTranslator 和 LookupTranslator 创建自定义转义器
        CUSTOM_JAVA_ESCAPER = new AggregateTranslator(
                new LookupTranslator(lookupMap)
        );
    }

    /**
     * 使用自定义的、只进行最基本转义的方法来转义 Java 字符串。
     *
     * @param input 要转义的字符串。
     * @return 转义后的字符串。
     */
    public static String escapeMinimal(String input) {
        // Null input returns null.
        if (input == null) {
            return null;
        }
        return CUSTOM_JAVA_ESCAPER.translate(input);
    }

}
