package ca.selnelin.base.core;

/**
 * Empreinte SHA-256 du certificat autorisé à signer l'appli.
 */
public final class SignerCert {
    /**
     * Lowercase hex, 64 characters; compare in that case.
     */
    public static final String SHA256 =
            "8bd0e09dc1c423eafbc32fc8080d972811142a3ed8c347e5bb51867b9fc4c22f";

    private SignerCert() {
    }
}
