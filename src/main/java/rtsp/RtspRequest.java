/*
 * Serialises an RTSP request as a "METHOD URI VERSION" line, the formatted headers and a closing
 * blank line, encoded as UTF-8.
 */
package rtsp;

import java.nio.charset.StandardCharsets;

public class RtspRequest extends RtspMessage {


    private String method;//请求方法
    private String uri;

    public RtspRequest(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    protected String buildText() {
        // setVersion must be called before this, because an unset version is written as the text
        // null; the body is never included.
        return method + " " + uri + " " + version + "\r\n"
                + headers.format() + "\r\n";
    }

    @Override
    public byte[] toBytes() {
        return buildText().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "RtspRequest{" +
                "mMethod='" + method + '\'' +
                ", mUri='" + uri + '\'' +
                ", mRtspHead=" + headers +
                ", mVersion='" + version + '\'' +
                '}';
    }
}
