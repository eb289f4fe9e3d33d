package com.garlador.aviddev.api.input;

/**
 * Paging of the browse queries: page size, regular skip and premium skip.
 */
public class NearMeInput {

    /**
     * Page size; skip and premiumSkip are separate offsets, each 0 until set.
     */
    private int limit;
    private int skip;
    private int premiumSkip;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public int getPremiumSkip() {
        return premiumSkip;
    }

    public void setPremiumSkip(int premiumSkip) {
        this.premiumSkip = premiumSkip;
    }
}
