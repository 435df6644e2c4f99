/*
 * Drives an RTSP session over a port. sendRequest records the request's method and queues the
 * request. Incoming chunks arrive through processData, which joins them with any held-back partial
 * response before parseBuffer looks at them. Until PLAY succeeds, each buffer is read as a
 * response and parsed into status, headers and body. handleResponse then turns a 200 reply into
 * the listener callback for the last sent method. Replies to PLAY, PAUSE and TEARDOWN toggle the
 * playing flag and the heartbeat.
 */
package rtsp2;

import app.client.RtspSessionListener;
import com.selrevio.imagetransmission.contract.parser.AbstractVideoParser;
import com.selrevio.imagetransmission.log.Logcat;
import fantastic.ParseResult;
import girl.WirelessPort;
import rtsp.RtspHead;
import rtsp.RtspRequest;
import rtsp.RtspResponse;
import rtsp.SdpInfo;
import rtsp.SequencedRequest;
import util.ByteUtil;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspWrapper extends BaseWrapper {
    private static Pattern startLinePattern = Pattern.compile(RtspResponse.statusLineRegex());
    private static Pattern headerPattern    = Pattern.compile(RtspHead.headerRegex());
    private static Pattern bodyPattern      = Pattern.compile(RtspResponse.bodyRegex());
    /**
     * Captures the decimal digits after "Content-Length:" and any spaces. The match is
     * case-sensitive.
     */
    private static Pattern lengthPattern    = Pattern.compile("Content-Length: *(\\d+)");
    /**
     * Holds an incomplete response until processData prepends it to the next buffer.
     */
    private byte[] pendingBytes;

    /**
     * Volatile, so a write made on one thread while sending or handling replies is seen by reads
     * on another.
     */
    private volatile boolean playing = false;
    private volatile String  method = null;
    private RtspSessionListener listener;

    public RtspWrapper(AbstractVideoParser videoParser, WirelessPort port) {
        super(videoParser, port);
    }


    private void parseBuffer(byte[] bytes) {
        // Once PLAY succeeds, every buffer goes to the video parser, except one that begins with a
        // response to a later request such as PAUSE or TEARDOWN.
        if(playing && !new String(bytes, 0, Math.min(bytes.length, 5), StandardCharsets.UTF_8).equals("RTSP/")){
            // This path never sets pendingBytes, so a chunk that stops partway through is passed
            // on as it is.
            parser.parse(bytes);
        } else {
            // Buffers below the header length are held back, and so is a response whose head or
            // Content-Length body has not all arrived.
            if (bytes.length < RtspResponse.headerLength()) {

                // keep the incomplete data until more bytes arrive
                pendingBytes = bytes;

            } else {
                String str = new String(bytes, StandardCharsets.UTF_8);
                Logcat.d("RtspWrapper", "packagingData, str: " + str + ", >>>>end...");

                Matcher startLineMatcher = startLinePattern.matcher(str);
                // A buffer with no status line is dropped and is not kept in pendingBytes.
                if(!startLineMatcher.find()) {
                    return;
                }
                int headEnd = str.indexOf("\r\n\r\n");
                Matcher lengthMatcher = lengthPattern.matcher(str);
                // Example: the head ends at index 100, Content-Length is 120 and 204 bytes
                // arrived. That leaves 204 - 100 - 4 = 100 body bytes, fewer than 120, so the
                // buffer waits for more. Without a Content-Length header, only the blank line
                // after the head is required.
                if (headEnd == -1 || lengthMatcher.find()
                        && bytes.length - headEnd - 4 < Integer.parseInt(lengthMatcher.group(1))) {
                    pendingBytes = bytes;
                    return;
                }

                String startLine = startLineMatcher.group();
                if(startLine != null) {
                    RtspResponse response = new RtspResponse();
                    RtspResponse.parseStatusLine(response, startLine);

                    Matcher headerMatcher = headerPattern.matcher(str);
                    if(headerMatcher.find()){
                        String headerString = headerMatcher.group();
                        Logcat.d("RtspWrapper", "get heard: " + headerString);
                        RtspResponse.parseHeaders(response, headerString);

                        // strip the "a=fmtp" line before matching the body
                        int index;
                        // Tracing "X\r\na=fmtp:96 x\r\nY": index is 3, and start 2 drops the "\n"
                        // before the line. End finds the "\r" at 14, and the result is "X\r\nY".
                        // If no CRLF follows the line, everything from it onward is removed.
                        if ((index = str.indexOf("a=fmtp")) != -1) {
                            int startIndex = Math.max(index - 1, 0);
                            int endIndex = str.indexOf("\r\n", index);
                            str = str.substring(0, startIndex)
                                    + (endIndex != -1 ? str.substring(endIndex + 1) : "");
                        }

                        Matcher bodyMatcher = bodyPattern.matcher(str);
                        if(bodyMatcher.find()) {
                            String bodyStr = bodyMatcher.group(0);
                            Logcat.d("RtspWrapper", "bodyStr: " + bodyStr);
                            RtspResponse.parseBody(response, bodyStr);
                        }

                        this.handleResponse(response);
                    } else {
                        Logcat.d("RtspWrapper", "head not found....");
                        // 102 is reported when a status line exists but the header pattern does
                        // not match. The 101 below is reported only if the matched start line is
                        // null.
                        if (listener != null) listener.onFailed(102, method, response);
                    }

                } else if(listener != null) {
                    listener.onFailed(101, method, null);
                }
            }
        }
    }

    private void handleResponse(RtspResponse response) {
        Logcat.d("RtspWrapper", "mWriteMethod: " + method);
        // Responses that arrive before any request was sent, or after release, are ignored.
        if(method == null) return;

        int code = response.getCode();
        // Any status other than 200, including other 2xx codes, goes to onFailed with the parsed
        // response and changes no state.
        if(code != 200) {
            if(listener != null) listener.onFailed(code, method, response);
            return;
        }

        Logcat.d("RtspWrapper", "get Response: " + response);

        // Replies are matched against the most recently sent method, since sendRequest overwrites
        // it on every send. Methods not listed here get no callback.
        switch (method) {
            case "OPTIONS" : {
                if(listener != null) listener.onOptions();
                break;
            }
            case "DESCRIBE" : {
                if(listener != null) {
                    SdpInfo info = RtspResponse.parseSdp(response);
                    listener.onDescribe(info);
                }
                break;
            }

            case "SETUP" : {
                if(listener != null) {
                    String sessionId = response.getHeader("Session");
                    // "12345678;timeout=60" becomes "12345678"; the bare id is what gets passed to
                    // onSetup.
                    if(!TextUtils.isEmpty(sessionId) && sessionId.contains(";")) {
                        String[] strs = sessionId.split(";");
                         if(strs.length > 0 ) {
                             sessionId = strs[0];
                         }
                    }
                    listener.onSetup(sessionId);
                }
                break;
            }

            case "PLAY" : {
                if(listener != null) listener.onPlay();

                // The heartbeat starts before playing is set. From then on, buffers that do not
                // begin with "RTSP/" go to the parser.
                startHeartbeat(5000L);
                playing = true;
                break;
            }
            case "PAUSE" : {
                if(listener != null) listener.onPause();
                // PAUSE clears playing but leaves the heartbeat running; only TEARDOWN cancels it.
                playing = false;
                break;
            }
            case "TEARDOWN" : {
                if(listener != null) listener.onTeardown();
                cancelHeartbeat();
                playing = false;
                break;
            }
        }
    }

    public void sendRequest(RtspRequest request) {
        if (request == null) return;

        SequencedRequest msg;

        ParseResult pr = this.obtainPacket();
        // Reuses a packet from the base class when it is a SequencedRequest, and otherwise
        // allocates a new one.
        if (pr instanceof SequencedRequest) {
            msg = (SequencedRequest)pr;
        } else {
            msg = new SequencedRequest();
        }

        msg.setWrapped(request);
        // Recorded before the send so that handleResponse knows which request the next response
        // answers.
        this.method = request.getMethod();
        this.enqueue(msg);
    }

    @Override
    protected ParseResult createPacket() {
        // Supplies SequencedRequest as this wrapper's packet type, matching what sendRequest
        // checks for in the result of obtainPacket.
        return new SequencedRequest();
    }

    @Override
    protected void processData(byte[] buff) {
        if(buff == null){
            Logcat.d("RtspWrapper", "buff = null !!! ");
            return;
        }

        if(pendingBytes != null) {
            // Held-back bytes go first, so the partial response is completed in arrival order.
            buff = ByteUtil.concat(pendingBytes, buff);
            pendingBytes = null;
        }

        this.parseBuffer(buff);
    }

    public void setListener(RtspSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        super.release();

        // With method cleared, handleResponse ignores any reply that arrives afterwards, and
        // clearing the listener stops callbacks.
        this.pendingBytes = null;
        this.listener = null;
        this.method = null;
    }
}
