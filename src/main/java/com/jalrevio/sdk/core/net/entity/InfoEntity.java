/*
 * Gson-mapped package description whose JSON keys differ from the field names, for example
 * "tvpackage" fills esUrl and "tvpackagemd5" fills esMd5. Keys absent from the JSON leave their
 * fields null, and toString prints all five fields.
 */
package com.jalrevio.sdk.core.net.entity;

import com.google.gson.annotations.SerializedName;

public class InfoEntity {
    @SerializedName("name") public String esName;
    @SerializedName("es_package") public String esPackage;
    @SerializedName("tvpackage") public String esUrl;
    @SerializedName("tvpackagever") public String esVersion;
    @SerializedName("tvpackagemd5") public String esMd5;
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
