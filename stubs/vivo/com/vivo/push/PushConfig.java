package com.vivo.push;

/**
 * Stands in for the vivo push SDK configuration given to PushClient.initialize. PushClient
 * refuses to turn push on unless the privacy statement was agreed.
 */
public class PushConfig {

    private final boolean agreePrivacyStatement;

    private PushConfig(Builder builder) {
        this.agreePrivacyStatement = builder.agreePrivacyStatement;
    }

    boolean isAgreePrivacyStatement() {
        return agreePrivacyStatement;
    }

    public static class Builder {

        private boolean agreePrivacyStatement;

        public Builder agreePrivacyStatement(boolean agree) {
            this.agreePrivacyStatement = agree;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(this);
        }
    }
}
