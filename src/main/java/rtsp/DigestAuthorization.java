/*
 * Builds the value of an RTSP Digest Authorization header from a server challenge. The realm and
 * nonce are pulled out of the challenge text with regular expressions. The MD5 digest response is
 * then computed from the user, password, method and URI. The method returns the finished header
 * value, or an empty string when the challenge is empty.
 */
package rtsp;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.selrevio.imagetransmission.log.Logcat;

import util.DigestUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigestAuthorization {

    public static String buildDigest(@NonNull String user, @NonNull String pwd, @NonNull String wanted, @NonNull String method, @NonNull String digestUri) {

        if (TextUtils.isEmpty(wanted)) {
            return "";
        }

        String realm = "";
        // The pattern needs a space before the key, so a realm placed at the very start of the
        // challenge text is not matched.
        Pattern pattern = Pattern.compile("( realm=\"[^\"]+\")+");
        Matcher matcher = pattern.matcher(wanted);
        if (matcher.find() && !TextUtils.isEmpty(matcher.group())) {
            String temp = matcher.group();
            // The value is cut between the first and last double quote of the match, so `
            // realm="cam"` gives cam.
            realm = temp.substring(temp.indexOf("\"") + 1, temp.lastIndexOf("\""));


        } else {
            Logcat.w("RtspAuthorization", "realm not found in " + wanted);
        }
        // A realm or nonce that is not found stays empty, and hashing still goes ahead with that
        // empty value.
        String nonce = "";
        pattern = Pattern.compile("( nonce=\"[^\"]+\")+");
        matcher = pattern.matcher(wanted);
        if (matcher.find() && !TextUtils.isEmpty(matcher.group())) {
            String temp = matcher.group();
            nonce = temp.substring(temp.indexOf("\"") + 1, temp.lastIndexOf("\""));

        } else {
            Logcat.w("RtspAuthorization", "nonce not found in " + wanted);
        }
        Logcat.d("RtspAuthorization", "user: " + user + ", realm: " + realm + ", nonce: " + nonce);

        // HA1 = MD5(user:realm:pwd), HA2 = MD5(method:uri) and response = MD5(HA1:nonce:HA2);
        // getBytes uses the platform default charset.
        String ha1 = DigestUtil.md5Hex((user + ":" + realm + ":" + pwd).trim().getBytes());
        String ha2 = DigestUtil.md5Hex((method + ":" + digestUri).trim().getBytes());
        String response = DigestUtil.md5Hex((ha1 + ":" + nonce + ":" + ha2).trim().getBytes());

        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + digestUri + "\", response=\"" + response + "\"";
    }
}
