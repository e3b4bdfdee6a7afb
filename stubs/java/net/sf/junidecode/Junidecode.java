package net.sf.junidecode;

/**
 * Stand-in under the old package name: hands on to the served net.gcardone.junidecode.
 */
public final class Junidecode {

    private Junidecode() {
    }

    public static String unidecode(String s) {
        return net.gcardone.junidecode.Junidecode.unidecode(s);
    }
}
