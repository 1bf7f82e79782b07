/*
 * DOM lookup helpers for the VAST parser. Document-wide searches go through collectMapped, which
 * finds every element with a tag name anywhere in the tree, keeps those that pass an optional
 * attribute filter and maps each to its text or to the node itself. Child lookups go through
 * getChildren and look only at direct children. Missing nodes, attributes or text come back as
 * null, and list queries return empty lists, except getChildren, which returns null for a null
 * parent or name.
 */
package welrenex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XmlUtils {

    public interface NodeMapper<T> {
        T map(Node node);
    }

    static List<String> getTagValues(Document document,
            String nodeName) {
        return getFilteredTagValues(document, nodeName, null, null);
    }

    static List<String> getFilteredTagValues(Document document,
                               String nodeName,
                               String attrName,
                               String attrValue) {
        return collectMapped(document, nodeName, attrName, attrValue, new NodeMapper<String>() {
            public String map(Node node) {
                return getTextContent(node);
            }   
        });
    }

    /**
     * Reads only the first child's value, trimmed, so text split across several child nodes yields
     * just its first piece. Returns null when there is no child or when that child has no value,
     * such as an element.
     */
    static String getTextContent(Node node) {
        if (node == null || node.getFirstChild() == null
                || node.getFirstChild().getNodeValue() == null) {
            return null;
        }
        return node.getFirstChild().getNodeValue().trim();
    }

    static <T> List<T> collectMapped(Document document,
            String nodeName,String attrName,
            String attrValue, NodeMapper<T> mapper) {
        List<T> items = new ArrayList<T>();
        if (document != null) {
            NodeList nodeList = document.getElementsByTagName(nodeName);
            if (nodeList != null) {
                // With attrName set and attrValue null, the filter is dropped and every node with
                // the tag matches. Otherwise the single value becomes the allowed list, so
                // complete gives [complete].
                List<String> allowedValues = null;
                if (attrValue == null && attrName != null) {
                    allowedValues = null;
                } else {
                    allowedValues = Arrays.asList(attrValue);
                }
                
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node != null && matchesAttribute(node, attrName, allowedValues)) {
                        T item = mapper.map(node);
                        // A null result from the mapper is dropped rather than added; under
                        // getTextContent this drops empty elements.
                        if (item != null) {
                            items.add(item);
                        }
                    }
                }
            }
        }

        return items;
    }

    static Node getChild(Node parent, String nodeName) {
        return findChild(parent, nodeName, null, null);
    }

    /**
     * Returns the first matching direct child in document order, or null.
     */
    static Node findChild(Node parent, String nodeName, String attrName,
                          List<String> attrVal) {
        if (parent == null || nodeName == null) {
            return null;
        }

        List<Node> nodeList = getChildren(parent, nodeName, attrName, attrVal);
        if (nodeList == null || nodeList.isEmpty()) {
            return null;
        }

        return nodeList.get(0);
    }

    /**
     * A null attribute name or value list means no filter, so every node passes. Otherwise the
     * attribute must exist and its value must equal one of the listed strings exactly, letter case
     * included.
     */
    static boolean matchesAttribute(Node node, String attrName,
            List<String> attrValues) {
        if (attrName == null || attrValues == null) {
            return true;
        }

        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            return false;
        }

        Node attrNode = attributes.getNamedItem(attrName);
        if (attrNode != null && attrValues.contains(attrNode.getNodeValue())) {
            return true;
        }
        return false;
    }

    static List<Node> getChildren(Node parent, String nodeName,
                                  String attrName, List<String> attrVal) {
        if (parent == null || nodeName == null) {
            return null;
        }

        List<Node> nodes = new ArrayList<Node>();
        NodeList nodeList = parent.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            // Text and comment nodes are named #text and #comment, so they never match an element
            // name.
            if (child.getNodeName().equals(nodeName)) {
                if (!matchesAttribute(child, attrName, attrVal)) {
                    continue;
                }
                nodes.add(child);
            }
        }
        return nodes;
    }

    static String getAttribute(Node node, String attrName) {
        if (node == null || attrName == null) {
            return null;
        }

        Node attrNode = node.getAttributes().getNamedItem(attrName);
        return attrNode == null ? null : attrNode.getNodeValue();
    }

    static Integer getIntAttribute(Node node, String attributeName) {
        if (node == null || attributeName == null) {
            return null;
        }

        try {
            // A missing attribute reaches parseInt as null, which throws NumberFormatException, so
            // absent and non-numeric values both give null.
            return Integer.parseInt(getAttribute(node, attributeName));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the matching elements themselves, for callers that need their attributes as well as
     * their text.
     */
    static List<Node> getTagNodes(Document document,
            String nodeName,String attrName, String attrValue) {
        return collectMapped(document, nodeName, attrName, attrValue, new NodeMapper<Node>() {
           
            public Node map(Node node) {
                return node;
            }
            
        });
    }
}
