/*
 * Receives the earned-reward event from a showing rewarded ad and hands it to the manager's
 * rewardCallBack, using the show task's activity.
 */
package org.cocos2dx.javascript.admob;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import org.cocos2dx.javascript.AppActivity;

class RewardedEarnedListener  implements OnUserEarnedRewardListener {
        private static final String TAG = "RewardedAd";
        final RewardedShowTask task;

        RewardedEarnedListener(RewardedShowTask rs) {
            task = rs;
        }
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            Log.d(TAG, "The user earned the reward.");
            int rewardAmount = rewardItem.getAmount();
            String rewardType = rewardItem.getType();
            // The cast requires show to have been given an AppActivity; any other Activity throws
            // ClassCastException here.
            task.manager.rewardCallBack((AppActivity)task.activity);
        }
}
