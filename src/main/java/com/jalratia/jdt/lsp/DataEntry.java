/*
 * Holds one key-value pair parsed from a configuration file, plus where it came from: file name,
 * absolute path, line and type. Identity depends only on key, absolute path and line number, so
 * entries that differ in value, type or matched field still count as equal and collide in
 * hash-based collections.
 */
package com.jalratia.jdt.lsp;

import java.nio.file.Path;
import java.util.Objects;

/**
 * 数据实体类，用于封装从配置文件中解析出的一个键值对。
 */
public class DataEntry {
    public String key;
    public String value;
    public String fileName;
    public String filePath;
    /**
     * Stored exactly as passed in; toString adds one, so this is treated as zero-based.
     */
    public int lineNumber;
    public String type;
    /**
     * Not set by the constructor, so it stays null until setMatchedField is called.
     */
    private String matchedField;

    public void setMatchedField(String matchedField) {
        this.matchedField = matchedField;
    }

    public String getMatchedField() {
        return matchedField;
    }


    public DataEntry(String key, String value, Path sourceFile, int lineNumber, String type) {
        this.key = key;
        this.value = value;
        this.fileName = sourceFile.getFileName().toString();
        // Relative paths are resolved against the working directory, so the same file always
        // yields the same string for equals and hashCode.
        this.filePath = sourceFile.toAbsolutePath().toString();
        this.lineNumber = lineNumber;
        this.type = type;
    }


    /**
     * toString 方法，便于调试。
     * @return 包含所有字段信息的友好字符串。
     */
    @Override
    public String toString() {
        return String.format(
                "DataEntry { type='%s', key='%s', value='%s', fileName='%s', lineNumber=%d, filePath='%s' }",
                type,
                key,
                value,
                fileName,
                lineNumber + 1, // 显示为人类可读的行号
                filePath
        );
    }


    @Override
    public boolean equals (Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataEntry that = (DataEntry) o;
        return lineNumber == that.lineNumber &&
                Objects.equals(key, that.key) &&
                Objects.equals(filePath, that.filePath);
    }

    @Override
    public int hashCode () {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Objects.hash(key, filePath, lineNumber);
    }
}
