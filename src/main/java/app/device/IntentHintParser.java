/*
 * Builds a map of ZXing decode hints from an Intent's extras, using each DecodeHintType's enum
 * name as the extra key. A Void-typed hint is enabled just by being present. A typed hint keeps
 * the extra's value only when that value is an instance of the hint's declared type. Three hint
 * types are never read.
 */
package app.device;

import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

// 从 Intent 的 extras 中解析提示参数
public abstract class IntentHintParser {
    private static final String logTag = "g";
    private static final Pattern commaPattern = Pattern.compile(",");

    // 跳过 CHARACTER_SET、NEED_RESULT_POINT_CALLBACK、POSSIBLE_FORMATS，其余按类型校验后加入结果
    public static Map parseHints(Intent intent) {
        BaseBundle bundle = intent.getExtras();
        // No extras, or an empty bundle, yields null rather than an empty map, so callers must
        // check for null.
        if (bundle == null || bundle.isEmpty()) return null;

        Map result = new EnumMap(DecodeHintType.class);

        for (DecodeHintType key : DecodeHintType.values()) {
            if (key == DecodeHintType.CHARACTER_SET || key == DecodeHintType.NEED_RESULT_POINT_CALLBACK
                    || key == DecodeHintType.POSSIBLE_FORMATS) {
                continue;
            }

            String keyName = key.name();
            if (bundle.containsKey(keyName)) {

                Object value;
                // A Void hint carries no value, so any extra under its name, even a null one,
                // stores Boolean.TRUE.
                if (key.getValueType().equals(Void.class)) {
                    value = Boolean.TRUE;
                } else {
                    value = bundle.get(keyName);
                    // isInstance is false for null, so a null extra for a typed hint is logged and
                    // skipped.
                    if (!key.getValueType().isInstance(value)) {
                        Log.w(logTag, "Ignoring hint " + key + " because it is not assignable from " + value);
                        continue;
                    }
                }
                result.put(key, value);
            }
        }
        Log.i(logTag, "Hints from the Intent: " + result);
        return result;
    }

}
