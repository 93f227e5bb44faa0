/*
 * Checks and stores one query's settings: the XPath is syntax-checked, the path regex is compiled,
 * and every value is placed in the public data holder.
 */
package com.jalratia.jdt.lsp.setting;

import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class QueryConfig {

    public QueryConfigData data = new QueryConfigData();

    public QueryConfig(String pathRegex, String xpath, boolean isTrim, String type, String searchRootPath) throws XPathExpressionException {
        // The boolean result is ignored: a null or blank XPath returns false and construction
        // continues, while bad syntax throws XPathExpressionException and aborts it.
        validXPath(xpath);
        // An invalid regex throws the unchecked PatternSyntaxException here.
        data.pathPattern = Pattern.compile(pathRegex);
        data.xpath = xpath;
        data.isTrim = isTrim;
        data.type = type;
        data.searchRootPath = searchRootPath;
    }

    private boolean validXPath(String xpathExpression) throws XPathExpressionException {
        if (xpathExpression == null || xpathExpression.trim().isEmpty()) {
            return false;
        }

        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        // 只需要成功编译即可
        xpath.compile(xpathExpression);
        return true; // 编译成功，说明语法正确
    }
}
