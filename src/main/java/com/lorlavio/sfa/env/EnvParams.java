/*
 * Public static, non-final settings for the demo build, reassignable at runtime: base URL, version
 * label and client string.
 */
package com.lorlavio.sfa.env;

public class EnvParams extends EnvParamsBase {

    public static String MAIN_URL = "https://demo-client.example/";
    public static String VERSION_NAME = "DEMO CLIENT";
    public static String CLIENT_STR = "pgmServices";
}
