/*
 * Static check of a url's form.
 */
package app.client;

public class UrlMatcher {

    private UrlMatcher() {
    }

    /**
     * A "host:port" url, with no scheme or path, is a TCP video url; "rtsp://..." is not.
     */
    public static boolean isTcpUrl(String url) {
        // Null is false; "cam:8554" matches, while "cam:8554/live" and "user@cam:8554" do not.
        return url != null && url.matches("[^/:@]+:\\d+");
    }
}
