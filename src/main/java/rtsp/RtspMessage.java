/*
 * Base for RTSP requests and responses. It holds a version string, an ordered header list and an
 * optional body. Turning the message into bytes is left to each subclass's toBytes.
 */
package rtsp;

public abstract class RtspMessage {

    protected RtspHead headers;
    protected String version;
    private String body;

    public RtspMessage() {
        this.headers = new RtspHead();
    }

    public void setVersion(String version) {
        this.version = version;
    }


    /**
     * 添加头部字段
     */
    public void addHeader(String name, String value) {
        RtspHead.Node node = new RtspHead.Node(name, value);
        headers.addNode(node);
    }

    /**
     * The index is a position in the header list; index 0 makes the field the first header line
     * written.
     */
    public void insertHeader(String name, String value, int index) {
        RtspHead.Node node = new RtspHead.Node(name, value);
        headers.insertNode(node, index);
    }

    /**
     * 获取头部字段
     */
    public String getHeader(String name) {
        // Returns null when the name is empty or no header has that exact name.
        return headers.findValue(name);
    }

    public RtspHead getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public abstract byte[] toBytes();
}
