/*
 * Keeps RTSP header fields as an ordered list of name/value nodes and writes them out as "Name:
 * value" lines, each ending in CRLF. Insertion order is kept, so a node inserted at index 0 is
 * written first. A lookup returns the first node whose name matches exactly. The static helpers
 * give the byte length of a one-digit CSeq line, which RtspResponse.headerLength adds to its own
 * count, and a regex for a header block.
 */
package rtsp;

import android.text.TextUtils;

import java.util.LinkedList;

public class RtspHead {

    LinkedList<Node> nodes;

    public RtspHead() {
        nodes = new LinkedList<>();
    }

    public static int cseqLineLength() {
        // "CSeq: 1\r\n" is 9 bytes, which is only right for a single-digit sequence number.
        return "CSeq: 1\r\n".getBytes().length;
    }

    public static String headerRegex() {
        // Matches one or more "name:value" CRLF lines, followed by one more line ending in CRLF,
        // such as the blank line that closes the block.
        return "(\\S+:.+\r\n)+.*\r\n";
    }

    /**
     * @de 把头部字段格式化成String
     */
    public String format() {
        StringBuilder builder = new StringBuilder();
        int size = nodes.size();
        Node node;
        for (int index = 0; index < size; index++) {
            node = nodes.get(index);
            // No closing blank line is added here; the message classes append the final CRLF
            // themselves.
            builder.append(node.getName()).append(": ").append(node.getValue()).append("\r\n");
        }
        return builder.toString();
    }

    /**
     * @des 添加头部字段
     */
    public void addNode(Node node) {
        nodes.add(node);
    }

    public void insertNode(Node node, int index) {

        // For a LinkedList, addFirst and add(0, node) have the same effect; an index greater than
        // the size throws IndexOutOfBoundsException.
        if (index == 0) {
            nodes.addFirst(node);
        } else {
            nodes.add(index, node);
        }
    }

    /**
     * @param name 头部字段名称
     * @des 查找头部字段的值
     */
    public String findValue(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        for (Node node : nodes) {
            // The comparison is case-sensitive, and when names repeat the earliest node wins.
            if (node.getName().equals(name)) {
                return node.getValue();
            }
        }
        return null;
    }


    /**
     * The live list is returned, so changes made through it show up in later format output.
     */
    public LinkedList<Node> getNodes() {
        return nodes;
    }

    @Override
    public String toString() {
        return "RtspHead{" +
                "mNodeList=" + nodes +
                '}';
    }

    /**
     * @des 每个头部字段
     */
    public static class Node {
        /**
         * 字段名称
         */
        private String name;
        /**
         * 字段值
         */
        private String value;


        public Node(String name, String value) {
            this.name = name;
            this.value = value;
        }


        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Node{" +
                    "mName='" + name + '\'' +
                    ", mValue='" + value + '\'' +
                    '}';
        }
    }
}
