/*
 * Mutable holder for one query's settings; QueryConfig's constructor fills every field.
 */
package com.jalratia.jdt.lsp.setting;

import java.util.regex.Pattern;

public class QueryConfigData {

    public Pattern pathPattern;
    public String xpath;
    public boolean isTrim;
    public String type;
    public String searchRootPath;
}
