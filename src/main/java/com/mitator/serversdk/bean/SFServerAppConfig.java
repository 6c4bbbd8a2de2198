/*
 * Groups app settings into four nested sections. Each section is created once in the constructor
 * and held in a final field, so the references never change, though their contents can. Only
 * CameraSettings holds data: an enableCamera flag that defaults to false.
 */
package com.mitator.serversdk.bean;

import java.io.Serializable;

public class SFServerAppConfig implements Serializable {

    public final DataManager dataManager;
    public final AlgoSettings algoSettings;
    public final CameraSettings cameraSettings;
    public final About about;

    public SFServerAppConfig() {
        dataManager = new DataManager();
        algoSettings = new AlgoSettings();
        cameraSettings = new CameraSettings();
        about = new About();
    }

    public static class DataManager implements Serializable {
    }

    public static class AlgoSettings implements Serializable {
    }

    public static class CameraSettings implements Serializable {

        public boolean enableCamera;
    }

    public static class About implements Serializable {
    }
}
