package com.welrarex.middleware.bean;

/**
 * The device's licence record as the engine reports it. activated: 1 activated, 2 trial,
 * 0/-1/3 not activated or expired, -4/-5 server errors. deadline is "yyyy-MM-dd HH:mm:ss".
 */
public class DeviceInfo {
    private int activated;
    private String shop_name;
    private String shop_contact;
    private String shop_phone;
    private String theme;
    private String deadline;
    private String cd_key;
    private String json;

    public int getActivated() {
        return activated;
    }

    public String getShop_name() {
        return shop_name;
    }

    public String getShop_contact() {
        return shop_contact;
    }

    public String getShop_phone() {
        return shop_phone;
    }

    public String getTheme() {
        return theme;
    }

    public String getDeadline() {
        return deadline;
    }

    public String getCd_key() {
        return cd_key;
    }

    public String getJson() {
        return json;
    }
}
