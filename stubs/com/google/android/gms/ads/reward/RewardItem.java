// Stand-in for the mobile ads RewardItem: what watching a rewarded video earns.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
