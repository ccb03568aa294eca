package com.jalvivik.ok.gp.model;

/**
 * One entry of the okSpin placements JSON. Model 1 is an offer wall.
 */
public class Placement {
    private String id;
    private int model;
    private boolean allowBack;
    private int pt;
    private String url;

    public String getId() {
        return id;
    }

    public int getModel() {
        return model;
    }

    public boolean isAllowBack() {
        return allowBack;
    }

    public int getPt() {
        return pt;
    }

    public String getUrl() {
        return url;
    }
}
