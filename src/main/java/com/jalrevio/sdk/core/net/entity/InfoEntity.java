package com.jalrevio.sdk.core.net.entity;

import json.JsonKey;

/**
 * JSON keys differ from field names. Note esUrl is read from "tvpackage", and the MD5 from
 * "tvpackagemd5".
 */
public class InfoEntity {
    @JsonKey("name") public String esName;
    @JsonKey("es_package") public String esPackage;
    @JsonKey("tvpackage") public String esUrl;
    @JsonKey("tvpackagever") public String esVersion;
    @JsonKey("tvpackagemd5") public String esMd5;
    @Override
    public String toString() {
        return "InfoEntity{" +
                "esName='" + esName + '\'' +
                ", esPackage='" + esPackage + '\'' +
                ", esUrl='" + esUrl + '\'' +
                ", esVersion='" + esVersion + '\'' +
                ", esMd5='" + esMd5 + '\'' +
                '}';
    }
}
