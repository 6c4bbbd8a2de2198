package com.welrarex.middleware.bean;

/**
 * The engine's record of an available model or SDK upgrade.
 */
public class UpgradeInfo {
}
