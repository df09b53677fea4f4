// Stand-in for the mobile ads RewardItem: what watching a rewarded video earns.
package com.google.android.gms.ads.reward;

public class RewardItem {
    public String getType() {
        return "reward";
    }

    public int getAmount() {
        return 1;
    }
}
