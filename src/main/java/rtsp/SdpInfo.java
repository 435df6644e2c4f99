/*
 * Holds the parts of an SDP description that RtspResponse.parseSdp extracts: the video and audio
 * control tracks and the video rtpmap. RtpMap keeps the payload type, the encoding name and the
 * clock rate. Its payload type starts at 96 until it is set.
 */
package rtsp;

public class SdpInfo {

    /**
     * No setter exists for this field, so it appears only in toString.
     */
    private String sessionId;
    private String videoTrack;
    private String audioTrack;
    private RtpMap rtpMap;

    public String getVideoTrack() {
        return videoTrack;
    }

    public void setVideoTrack(String track) {
        videoTrack = track;
    }

    public void setAudioTrack(String track) {
        audioTrack = track;
    }

    public RtpMap getRtpMap() {
        return rtpMap;
    }

    public void setRtpMap(RtpMap map) {
        rtpMap = map;
    }

    @Override
    public String toString() {
        return "SDPInfo{" +
                "mSessionId='" + sessionId + '\'' +
                ", mVideoTrack='" + videoTrack + '\'' +
                ", mAudioTrack='" + audioTrack + '\'' +
                ", mRtpMap='" + rtpMap + '\'' +
                '}';
    }

    public static class Attribute {
        protected String name;
    }

    public static class RtpMap extends Attribute {
        /**
         * This value is static and not final, so changing it affects only RtpMaps created
         * afterwards.
         */
        public static int defaultPayloadType = 96;
        private int payloadType = defaultPayloadType;
        private String mime;
        /**
         * Stays 0 unless parseSdp finds a number after the slash in the rtpmap.
         */
        private long sampleRate;

        public RtpMap() {
            // Sets the field name inherited from Attribute.
            name = "rtpmap";
        }

        public int getPayloadType() {
            return payloadType;
        }

        public void setPayloadType(int payloadType) {
            this.payloadType = payloadType;
        }

        public String getMime() {
            return mime;
        }

        public void setMime(String mimeType) {
            this.mime = mimeType;
        }

        public void setSampleRate(long rate) {
            sampleRate = rate;
        }

        @Override
        public String toString() {
            return "RtpMap{" +
                    "mFieldName='" + name + '\'' +
                    ", mPayloadType=" + payloadType +
                    ", mMime='" + mime + '\'' +
                    ", mSampleRate=" + sampleRate +
                    '}';
        }
    }
}
