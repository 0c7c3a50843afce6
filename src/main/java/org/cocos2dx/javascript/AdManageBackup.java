/*
 * Maps the game's ad type codes to ad unit ids through one shared instance. It writes each ad
 * success or failure as a debug line under the tag "ADManage". AppActivityTest counts those lines
 * by prefix to check loads and retries.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the MAX ad unit ids for the ad type codes and records the ad analytics events.
 */
public class AdManageBackup {
    private static final AdManageBackup instance = new AdManageBackup();

    // 广告类型 -> 广告位id："0" 横幅，"1" 插屏，"8" 激励视频
    private final Map<String, String> unitIds = new HashMap<>();

    private AdManageBackup() {
        unitIds.put("0", "YOUR_BANNER_AD_UNIT_ID");
        unitIds.put("1", "YOUR_INTERSTITIAL_AD_UNIT_ID");
        unitIds.put("8", "YOUR_REWARDED_AD_UNIT_ID");
    }

    public static AdManageBackup getInstance() {
        return instance;
    }

    /**
     * Any code other than "0", "1" or "8", null included, yields "" rather than null, so a caller
     * never receives null from here.
     */
    public String getUnitID(String adType) {
        String unitId = unitIds.get(adType);
        return unitId == null ? "" : unitId;
    }

    public void FAEventSuccess(String event, String unitId, String type) {
        Log.d("ADManage", "FAEventSuccess " + event + " unitId=" + unitId + " type=" + type);
    }

    public void FAEventFail(String event, String unitId, String type, String errorCode, String errorMsg) {
        Log.d("ADManage", "FAEventFail " + event + " unitId=" + unitId + " type=" + type
                + " code=" + errorCode + " msg=" + errorMsg);
    }
}
