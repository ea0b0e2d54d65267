package com.minobex.blependemo;

/** The licence that the open platform issued to this app. */
public class LicenseXml {
    /** None was issued to this project, so there is none to give. */
    public static byte[] getLicenseXml() {
        return new byte[0];
    }
}
