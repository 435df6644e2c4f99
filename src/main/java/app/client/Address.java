/*
 * Splits a stream URL into credentials, host, port and a short name. The constructor runs parseUrl
 * once. A first regex takes user and password from a "//user:pass@" part and strips them from the
 * stored url. A second regex takes the first dotted run of digits, with an optional ":port", as
 * host and port, and fileName is built from the host's last two dotted parts. The getters return
 * what that single pass set; parts not found stay null, or 0 for port.
 */
package app.client;

import android.text.TextUtils;

import com.selrevio.imagetransmission.log.Logcat;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Address {

    private String url;
    private String host;
    private String user;
    private String password;
    private String fileName;
    private int port;

    public Address(String url) {
        parseUrl(url);
    }

    private void parseUrl(String url) {
        // credentials are masked in the log
        Logcat.d("Address", "url: " + url.replaceAll("//\\S+:\\S+@", "//***@"));
        this.url = url;
        Pattern pattern;
        Matcher matcher;

        pattern = Pattern.compile("(//\\S+:\\S+@)+");// find user and pwd
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            String up = matcher.group();
            if (!TextUtils.isEmpty(up)) {
                String[] uppwd = up.replace("//", "").replace("@", "").split(":");
                if (uppwd.length > 1) {
                    user = uppwd[0].trim();
                    password = uppwd[1].trim();
                    this.url = this.url.replace(user + ":" + password + "@", "");
                } else {
                    Logcat.w("Address", "invalid user and pwd: " + Arrays.toString(uppwd));
                }
            }
        }

        pattern = Pattern.compile("(\\d+\\.)+\\d+(:\\d+)?");
        // This scans the url argument, which still holds the credentials, not the stripped field.
        matcher = pattern.matcher(url);
        if (matcher.find()) {
            String address = matcher.group();
            Logcat.d("Address", "address: " + address);
            if (TextUtils.isEmpty(address)) return;
            String[] sp = address.split(":");
            if (sp.length > 0) {
                host = sp[0];// host
            }
            if (sp.length > 1) {
                port = Integer.parseInt(sp[1]);
            } else {
                port = 554;// default RTSP port
            }
        } else {
            Logcat.e("Address", "server address not found");
        }

        if (host != null) {
            String[] h = host.split("\\.");
            fileName = h[h.length - 2] + "." + h[h.length - 1];// last two parts of the host
            Logcat.d("Address", "mFileName: " + fileName);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "Address{" +
                "mUrl='" + url + '\'' +
                ", mUser='" + user + '\'' +
                ", mPassword='" + password + '\'' +
                ", mHost='" + host + '\'' +
                ", mPort='" + port + '\'' +
                ", mFileName='" + fileName + '\'' +
                '}';
    }
}
