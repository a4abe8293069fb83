package es.programador.transport.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Filters and chooses key store aliases by their certificates; certificates[i] belongs to aliases[i].
 */
public final class AliasUtils {

    /**
     * Returns the aliases, in their order, whose certificate is there and, unless includeExpired, valid now.
     */
    public static String[] filterAliases(String[] aliases, X509Certificate[] certificates, boolean includeExpired) {
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            if (certificates[i] != null && (includeExpired || isValidNow(certificates[i]))) {
                kept.add(aliases[i]);
            }
        }
        return kept.toArray(new String[0]);
    }

    /**
     * Returns the alias whose certificate stays valid the longest, or null when there is none.
     */
    public static String chooseAlias(String[] aliases, X509Certificate[] certificates) {
        String chosen = null;
        X509Certificate longest = null;
        for (int i = 0; i < aliases.length; i++) {
            if (certificates[i] != null
                    && (longest == null || certificates[i].getNotAfter().after(longest.getNotAfter()))) {
                chosen = aliases[i];
                longest = certificates[i];
            }
        }
        return chosen;
    }

    private static boolean isValidNow(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }
}
