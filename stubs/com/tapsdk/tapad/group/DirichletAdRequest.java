/* Stands in for the ad SDK (com.tapsdk.tapad.group): a rewarded-ad request and the reward it names. */
package com.tapsdk.tapad.group;

public final class DirichletAdRequest {
    public final String rewardName;
    public final int rewardAmount;

    private DirichletAdRequest(String rewardName, int rewardAmount) {
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    public static final class Builder {
        private String rewardName;
        private int rewardAmount;

        public Builder withSpaceId(long id) { return this; }
        public Builder withRewardName(String name) { rewardName = name; return this; }
        public Builder withRewardAmount(int amount) { rewardAmount = amount; return this; }
        public DirichletAdRequest build() { return new DirichletAdRequest(rewardName, rewardAmount); }
    }
}
