/*
 * The fields are static and not final, so other code can reassign them at run time; nothing in
 * this class reads them.
 */
package com.lorlavio.sfa.env;

/**
 * Build-variant switches read through EnvParams. All are off by default.
 */
public class EnvParamsBase {

    public static boolean IS_DEV = false;

    public static boolean AUTO_LOGIN_ENABLED = false;
    public static String AUTO_USER = "";
    public static String AUTO_PASS = "";

    public static boolean SKIP_NIP_VALIDATION = false;

    public static boolean PRINT_ONLY_DOC_NUMBER = false;
    public static boolean PRINT_DOC_VERSION = false;
    public static boolean ALTERNATIVE_INVOICE_CLIENT_SIGNATURE = false;
}
