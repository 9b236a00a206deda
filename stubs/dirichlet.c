/* Stands in for the ad SDK's native library "dirichlet": RewardedAds loads it, nothing calls into it. */
