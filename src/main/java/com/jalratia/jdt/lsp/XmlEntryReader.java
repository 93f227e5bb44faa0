/*
 * Builds a DOM tree from SAX events so each element can hold the line of its start tag as user
 * data. It then evaluates the query's XPath on that tree and turns each hit into a DataEntry. The
 * handler callbacks share current as a cursor: it moves down on startElement, and characters
 * appends to it. It moves back up on endElement. The hit node gives the key, and the element that
 * holds it gives the value and the line.
 */
package com.jalratia.jdt.lsp;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.*;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

import com.jalratia.jdt.lsp.setting.QueryConfigData;

/**
 * 用 SAX 把 XML 文件读成 DOM，记下各元素开始标签的行，再按 XPath 取出 DataEntry。
 */
public class XmlEntryReader extends DefaultHandler {

    private final Document document;
    /**
     * This is the node that new children attach to; it starts at the document itself.
     */
    private Node current;
    /**
     * The parser supplies this before the first element event.
     */
    private Locator locator;

    private XmlEntryReader(Document document) {
        this.document = document;
        this.current = document;
    }

    public static List<DataEntry> read(QueryConfigData query, Path file) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        SAXParserFactory.newInstance().newSAXParser().parse(file.toFile(), new XmlEntryReader(document));
        // For //entry/@key this yields the key attribute nodes.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(query.xpath, document, XPathConstants.NODESET);
        List<DataEntry> entries = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // 持有该节点的元素
            Node element = node instanceof Attr attr ? attr.getOwnerElement()
                    : node instanceof Element ? node : node.getParentNode();
            String key = node.getTextContent();
            // The value is all text inside the element. The entry user.name spanning three lines
            // gives "\n    Name\n  ", which trimming turns into Name.
            String value = element.getTextContent();
            if (query.isTrim) {
                key = key.trim();
                value = value.trim();
            }
            entries.add(new DataEntry(key, value, file, (Integer) element.getUserData("line"), query.type));
        }
        return entries;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        Element element = document.createElement(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            element.setAttribute(attributes.getQName(i), attributes.getValue(i));
        }
        // The SAX locator reports 1-based lines, so subtracting 1 gives the 0-based line that LSP
        // positions use.
        element.setUserData("line", locator.getLineNumber() - 1, null);
        // appendChild returns the appended node, so current descends into the new element.
        current = current.appendChild(element);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        current = current.getParentNode();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Whitespace between tags is kept as text too. Split runs become separate text nodes, and
        // getTextContent joins them.
        current.appendChild(document.createTextNode(new String(ch, start, length)));
    }
}
