/*
 * Reports whether Build.MODEL exactly matches one of four fixed model names. The match is
 * case-sensitive and on the whole string, and isUnsupportedModel logs the model before returning
 * the negation.
 */
package util;

import android.os.Build;

import com.selrevio.imagetransmission.log.Logcat;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于匹配手机型号
 */
public class ModelWhitelist {

    private static final List<String> SUPPORTED_MODELS = new ArrayList<>();
    static {
        SUPPORTED_MODELS.add("MK15");
        SUPPORTED_MODELS.add("MK32");
        SUPPORTED_MODELS.add("HM20");
        SUPPORTED_MODELS.add("SIYI");
    }

    /**
     * 是否不支持该手机型号
     */
    public static boolean isUnsupportedModel(){
        String model = Build.MODEL;
        Logcat.d("Model", "model: " + model + ", list: " + SUPPORTED_MODELS);
        return !isSupportedModel(model);
    }

    public static boolean isSupportedModel(String model){
        return SUPPORTED_MODELS.contains(model);
    }

}
