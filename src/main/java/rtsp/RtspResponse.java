/*
 * Parses RTSP replies and pulls SDP track details out of them. Static helpers fill a response in
 * steps: the status line gives the version, code and phrase, header lines become nodes, and the
 * body is stored as it is. parseSdp then reads the stored body. It takes the first media block,
 * looks for a video block inside it for the control track and rtpmap, and looks for an audio block
 * for its control track. The four patterns are compiled once, in the static initializer.
 */
package rtsp;

import android.text.TextUtils;

import com.selrevio.imagetransmission.log.Logcat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspResponse extends RtspMessage {

    private static Pattern originPattern;
    private static Pattern mediaPattern;
    private static Pattern videoPattern;
    private static Pattern audioPattern;
    private int code;
    private String phrase;

    static {
        originPattern = Pattern.compile(originRegex());
        mediaPattern = Pattern.compile(mediaRegex());
        videoPattern = Pattern.compile(videoRegex());
        audioPattern = Pattern.compile(audioRegex());
    }

    public static int headerLength() {
        // 17 bytes for "RTSP/1.0 200 OK\r\n" plus 9 for a one-digit CSeq line gives 26 bytes.
        return "RTSP/1.0 200 OK\r\n".getBytes().length + RtspHead.cseqLineLength();
    }

    public static String statusLineRegex() {
        // The dot between the digits is not escaped, so it matches any character; group 1 captures
        // the status code.
        return "RTSP/\\d.\\d (\\d+) .+";
    }

    private static String originRegex() {
        return "(o=.+)";
    }

    public static String mediaRegex() {
        // Covers an m= line, any number of following lines, and then at least one a= line; the
        // groups are greedy.
        return "m=.+\r\n(.+\r\n)*(a=.+\r\n)+";
    }

    private static String videoRegex() {
        // Middle lines may not start with m, so the match stops before the next m= section.
        return "m=video.+\r\n([^m].+\r\n)*a=.+\r\n";
    }

    private static String audioRegex() {
        // Needs at least one line between the m=audio line and the last a= line it takes.
        return "m=audio.+\r\n(.+\r\n)+a=.+\r\n";
    }

    public static String bodyRegex() {
        return "\r\n\r\n(.+\r\n)+";
    }

    public static void parseStatusLine(RtspResponse response, String statusLine) {
        if (TextUtils.isEmpty(statusLine)) {
            return;
        }

        // "RTSP/1.0 401 Unauthorized" gives version RTSP/1.0, code 401 and phrase Unauthorized.
        // Only the first word of a phrase that has spaces is kept, and a code that is not a number
        // throws NumberFormatException.
        String[] elements = statusLine.split(" ");
        int length = elements.length;
        if (length > 0) {
            if (response == null) {
                response = new RtspResponse();
            }
            response.setVersion(elements[0]);
        }
        if (length > 1) {
            response.setCode(Integer.parseInt(elements[1]));
        }
        if (length > 2) {
            response.setPhrase(elements[2]);
        }
    }

    public static void parseHeaders(RtspResponse response, String headerContent) {
        if (TextUtils.isEmpty(headerContent)) {
            return;
        }
        // Splits on the platform line separator, "\n" on Android; a CR left at the end of each
        // line is removed by the trim on the value.
        String[] lines = headerContent.split(System.lineSeparator());
        for (String line : lines) {
            // Lines without ": " are skipped. If a value itself contains ": ", only the text
            // before it is kept.
            String[] tmp = line.split(": ");

            if (tmp.length > 1) {
                response.addHeader(tmp[0], tmp[1].trim());
            }
        }
    }

    public static void parseBody(RtspResponse response, String bodyContent) {
        if (TextUtils.isEmpty(bodyContent)) {
            return;
        }
        response.setBody(bodyContent);
    }

    public static SdpInfo parseSdp(RtspResponse response) {
        if (response == null || TextUtils.isEmpty(response.getBody())) {
            return null;
        }

        String bodyContent = response.getBody();
        Matcher matcher;
        SdpInfo sdpInfo = new SdpInfo();

        // The first block matching mediaPattern is used, and both the video and the audio searches
        // run only inside it.
        if ((matcher = mediaPattern.matcher(bodyContent)).find()) {
            String mediaInfo = matcher.group();
            Logcat.d("RtspResponse", "mediaInfo: " + mediaInfo);
            if ((matcher = videoPattern.matcher(mediaInfo)).find()) {
                String videoInfoStr = matcher.group();
                Logcat.d("RtspResponse", "videoInfoStr: " + videoInfoStr);
                // The track is the text after "a=control:" up to the next line separator, trimmed.
                int controlIndex = videoInfoStr.indexOf("a=control:");
                Logcat.d("RtspResponse", "controlIndex: " + controlIndex);
                if (controlIndex != -1) {
                    // The track is the text after "a=control:" up to the next line separator,
                    // trimmed so that a CRLF line end leaves no carriage return.
                    String videoTrack = videoInfoStr.substring(controlIndex + "a=control:".length(), videoInfoStr.indexOf(System.lineSeparator(), controlIndex)).trim();
                    Logcat.d("RtspResponse", "videoTrack: " + videoTrack);
                    sdpInfo.setVideoTrack(videoTrack);
                } else {
                    Logcat.d("RtspResponse", "a=control: not found in audio info");
                }

                int rtpmapIndex = videoInfoStr.indexOf("a=rtpmap:");
                if (rtpmapIndex != -1) {
                    // "96 H264/90000" gives payload type 96, mime H264 and sample rate 90000.
                    String rtpMap = videoInfoStr.substring(rtpmapIndex + "a=rtpmap:".length(), videoInfoStr.indexOf(System.lineSeparator(), rtpmapIndex)).trim();
                    Logcat.d("RtspResponse", "rtpMap: " + rtpMap);
                    if (!TextUtils.isEmpty(rtpMap)) {
                        String[] tmp = rtpMap.split(" ");
                        int length = tmp.length;

                        SdpInfo.RtpMap rtpMapInfo = new SdpInfo.RtpMap();
                        if (length > 0) {
                            // A payload type that is not a number throws NumberFormatException and
                            // ends the whole parse.
                            rtpMapInfo.setPayloadType(Integer.parseInt(tmp[0]));
                        }

                        if (length > 1) {
                            String[] tmp2 = tmp[1].split("/");
                            int length2 = tmp2.length;

                            if (length2 > 0) {
                                rtpMapInfo.setMime(tmp2[0]);
                            }
                            if (length2 > 1) {
                                rtpMapInfo.setSampleRate(Long.parseLong(tmp2[1]));
                            }
                        }

                        // Only the video section's rtpmap is recorded; the audio rtpmap is not
                        // read.
                        sdpInfo.setRtpMap(rtpMapInfo);
                    }


                }


            } else {
                Logcat.d("RtspResponse", "video info not found!!!");
            }
            if ((matcher = audioPattern.matcher(mediaInfo)).find()) {
                String audioInfoStr = matcher.group();
                int controlIndex = audioInfoStr.indexOf("a=control:");
                if (controlIndex != -1) {
                    String audioTrack = audioInfoStr.substring(controlIndex + "a=control:".length(), audioInfoStr.indexOf(System.lineSeparator(), controlIndex)).trim();
                    Logcat.d("RtspResponse", "audioTrack: " + audioTrack);
                    sdpInfo.setAudioTrack(audioTrack);
                } else {
                    Logcat.d("RtspResponse", "a=control: not found in audio info");
                }
            } else {
                Logcat.d("RtspResponse", "audio info not found!!!");
            }
        } else {
            Logcat.d("RtspResponse", "media info not found!!!");
        }

        Logcat.d("RtspResponse", "parsed sdpInfo: " + sdpInfo);
        // An SdpInfo is returned even when nothing was found, with its fields left null.
        return sdpInfo;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }


    protected String buildText() {
        return version + " " + code + " " + phrase + "\r\n"
                + headers.format() + "\r\n";
    }

    @Override
    public byte[] toBytes() {
        // Encodes with the platform default charset, while RtspRequest uses UTF-8.
        return buildText().getBytes();
    }

    @Override
    public String toString() {
        return "RtspResponse{" +
                "mCode=" + code +
                ", mPhrase='" + phrase + '\'' +
                ", mRtspHead=" + headers +
                ", mVersion='" + version + '\'' +
                '}';
    }
}
