/* Stands in for the ad SDK (com.tapsdk.tapad.group): its configuration, which the stand-in does not read. */
package com.tapsdk.tapad.group;

public final class DirichletAdConfig {
    public static final class Builder {
        public Builder withMediaId(long id) { return this; }
        public Builder withMediaName(String name) { return this; }
        public Builder withMediaKey(String key) { return this; }
        public Builder withCustomController(DirichletAdCustomController controller) { return this; }
        public Builder shakeEnabled(boolean enabled) { return this; }
        public Builder enableDebug(boolean enabled) { return this; }
        public DirichletAdConfig build() { return new DirichletAdConfig(); }
    }
}
