/*
 * Builds a signed JWT as three base64url parts joined by dots: a header, a claim set, and a
 * signature over the first two. createAssertion wraps the settings in a builder and calls
 * buildAssertion. buildAssertion first checks the settings that the chosen algorithm requires. It
 * then builds both JSON parts and signs them with HMAC, RSA or ECDSA, chosen by where the
 * algorithm name sits in ALGORITHM_NAMES.
 */
package EldaVan;

import java.util.Hashtable;

/**
 * Builds a JSON Web Token (JWT) assertion.
 */

public class JwtAssertionBuilder {
    /**
     * Each name's position is the algorithm index that every switch and if chain below relies on:
     * 0 to 2 select HMAC, 3 to 5 RSA and 6 to 8 ECDSA, so reordering or inserting names changes
     * which signer runs.
     */
    private static final String[] ALGORITHM_NAMES = new String[]{
            "HS256", "HS384", "HS512", "RS256", "RS384", "RS512", "ES256",
            "ES384", "ES512"
    };

    private JwtSettings settings;

    private JwtAssertionBuilder(JwtSettings settings) {
        this.settings = settings;
    }

    public static String createAssertion(JwtSettings settings) throws ConfigException {
        return new JwtAssertionBuilder(settings).buildAssertion();
    }

    /**
     * An unknown name throws here, so buildAssertion's switches only ever receive an index
     * returned by the lookup, never -1.
     */
    private static int getAlgorithmIndex(String algorithm) throws ConfigException {
        int index = CoreUtil.indexOf(ALGORITHM_NAMES, algorithm);
        if (index == -1)
            throw JwtErrors.invalidValue("Unknown JWT signature algorithm.");

        return index;
    }

    private byte[] signHmac(String content, String key, int algorithmIndex) throws
            ConfigException {
        try {
            // HMAC SHA digital signature
            HmacSigner sig = new HmacSigner();

            // Each of the three HMAC indices picks its own signer setting; only indices 0 to 2
            // reach this method.
            if (algorithmIndex == 0)
                sig.setAlgorithm(13);
            else if (algorithmIndex == 1)
                sig.setAlgorithm(14);
            else if (algorithmIndex == 2)
                sig.setAlgorithm(15);

            // Raw signature bytes are returned, because buildAssertion does the base64url encoding
            // itself.
            sig.setEncodeOutput(false);
            // The shared secret is the encryption key string turned into bytes; buildAssertion has
            // already required that key to be non-empty.
            sig.setKey(ByteUtil.toBytes(key));
            sig.update(content);
            sig.compute();
            return sig.getResult();
        } catch (Exception ex) {
            throw JwtErrors.wrap(ex, "Could not sign the JWT assertion: {0}",
                    StringUtils.exceptionMessage(ex));
        }
    }

    private byte[] signRsa(String content, int keyType, String cert, String certPass,
                           String subject, int algorithmIndex) throws ConfigException {
        try {
            // RSA SHA-??? digital signature
            RsaSigner sig = new RsaSigner(null, new Object());

            if (algorithmIndex == 3)
                sig.setHashAlgorithm(2);
            else if (algorithmIndex == 4)
                sig.setHashAlgorithm(3);
            else if (algorithmIndex == 5)
                sig.setHashAlgorithm(4);

            // With no certificate password, the certificate loads with an empty password and the
            // UseInternalSecurityAPI=true option; otherwise it loads with the given password and
            // no option.
            if (CoreUtil.isEmpty(certPass))
                sig.loadCertificateWithOptions(keyType, cert, "", subject, "UseInternalSecurityAPI=true");
            else
                sig.loadCertificate(keyType, cert, certPass, subject);

            sig.update(content);
            sig.sign();
            return sig.getSignature();
        } catch (Exception ex) {
            throw JwtErrors.wrap(ex, "Could not sign the JWT assertion: {0}",
                    StringUtils.exceptionMessage(ex));
        }
    }

    private byte[] signEcdsa(String content, int keyType, String cert, String certPass,
                             String subject, int algorithmIndex) throws ConfigException {
        try {
            // ECDSA digital signature
            CertificateKey cryptoKey = new CertificateKey();

            if (CoreUtil.isEmpty(certPass))
                cryptoKey.loadCertificateWithOptions(keyType, cert, "", subject, "UseInternalSecurityAPI=true");
            else
                cryptoKey.loadCertificate(keyType, cert, certPass, subject);

            EcdsaSigner sig = new EcdsaSigner();

            if (algorithmIndex == 6)
                sig.setHashAlgorithm(2);
            else if (algorithmIndex == 7)
                sig.setHashAlgorithm(3);
            else if (algorithmIndex == 8)
                sig.setHashAlgorithm(4);

            // The signer takes the key held by the loaded certificate, so the certificate must
            // load before this step.
            sig.setKey(cryptoKey.getKey());
            sig.update(content);
            sig.sign();
            return sig.getSignature();
        } catch (Exception ex) {
            throw JwtErrors.wrap(ex, "Could not sign the JWT assertion: {0}",
                    StringUtils.exceptionMessage(ex));
        }
    }

    /**
     * Header members are typ, then alg, then the settings' header claims in key order from
     * CoreUtil.sortedKeys, so the same settings always yield the same header string.
     */
    private String buildHeader() throws ConfigException {
        JsonBuilder jwtHeader = new JsonBuilder();
        jwtHeader.setPretty(false);

        addClaim(jwtHeader, "typ", "JWT");
        addClaim(jwtHeader, "alg", settings.getSignatureAlgorithm());

        Hashtable additionalClaims = settings.getHeaderClaims();

        for (String claimName : CoreUtil.sortedKeys(additionalClaims, true))
            addClaim(jwtHeader, claimName, additionalClaims.get(claimName));

        return jwtHeader.toString();
    }

    private String buildClaims() throws ConfigException {
        JsonBuilder jwtClaims = new JsonBuilder();
        jwtClaims.setPretty(false);

        int expiration = settings.getExpiration();

        // The current time from CoreUtil.now() is divided by 1000 to get seconds; a positive
        // IssuedAt setting replaces it, while zero or less keeps the clock value.
        long issuedAt = CoreUtil.now().getTime() / 1000;

        if (settings.getIssuedAt() > 0)
            issuedAt = settings.getIssuedAt();

        // Issuer is the only required claim; scope, aud and sub are left out when empty, because
        // addClaim drops empty strings.
        if (CoreUtil.isEmpty(settings.getIssuer()))
            throw JwtErrors.missingProperty("The OAuthJWTIssuer property must be specified.");

        // The scope claim.
        if (!CoreUtil.isEmpty(settings.getScope()))
            addClaim(jwtClaims, "scope", settings.getScope());

        // The audience claim.
        if (!CoreUtil.isEmpty(settings.getAudience()))
            addClaim(jwtClaims, "aud", settings.getAudience());

        long iat = issuedAt;
        // Expiration is added to issuedAt in the same units: issuedAt 1000 with expiration 3600
        // gives exp 4600.
        long exp = issuedAt + expiration;

        // The config entries OAuthJWTIssuedAt and OAuthJWTExpiration replace the computed iat and
        // exp outright, so a configured exp is not added to iat; CoreUtil.toLong is given the
        // computed value as its fallback.
        if (settings.getConfig() != null) {
            iat = CoreUtil.toLong(settings.getConfig().get("OAuthJWTIssuedAt"), iat);
            exp = CoreUtil.toLong(settings.getConfig().get("OAuthJWTExpiration"), exp);
        }

        // The iss claim.
        addClaim(jwtClaims, "iss", settings.getIssuer());

        // The IAT claim.
        addClaim(jwtClaims, "iat", Long.valueOf(iat));

        // The exp claim.
        addClaim(jwtClaims, "exp", Long.valueOf(exp));

        // The sub claim.
        addClaim(jwtClaims, "sub", settings.getSubject());

        Hashtable additionalClaims = settings.getClaims();

        for (String claimName : CoreUtil.sortedKeys(additionalClaims, true))
            addClaim(jwtClaims, claimName, additionalClaims.get(claimName));

        return jwtClaims.toString();
    }

    /**
     * Skips null values and empty strings, then writes the value's string form at /json/<name>,
     * typed by its Java class: String, Boolean and Number get their JSON types and anything else
     * is written as an object.
     */
    private void addClaim(JsonBuilder json, String name, Object value) throws
            ConfigException {
        if (value == null || (value instanceof String && CoreUtil.isEmpty(
                value.toString())))
            return;

        int type;

        if (value instanceof String)
            type = JsonValueType.STRING;
        else if (value instanceof Boolean)
            type = JsonValueType.BOOLEAN;
        else if (value instanceof Number)
            type = JsonValueType.NUMBER;
        else
            type = JsonValueType.OBJECT;

        json.set("/json/" + name, value.toString(), type);
    }

    /**
     * Validation runs before any JSON is built. HMAC needs a non-empty encryption key, while RSA
     * and ECDSA need a non-negative cert type plus a certificate and a subject. A missing key
     * therefore fails before the issuer check in buildClaims.
     */
    private String buildAssertion() throws ConfigException {
        int certType = settings.getCertType();
        String cert = settings.getCert();
        String certPass = settings.getCertPassword();
        String subject = settings.getCertSubject();

        String signatureAlgorithm = settings.getSignatureAlgorithm();
        int algorithmIndex = getAlgorithmIndex(signatureAlgorithm);

        String encKey = settings.getEncryptionKey();

        switch (algorithmIndex) {
            case 0:
            case 1:
            case 2:
                // HMAC SHA digital signature
                if (CoreUtil.isEmpty(encKey))
                    throw JwtErrors.missingProperty(
                            "The OAuthJWTEncryptionKey must be specified when using an HMAC signature.");

                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // RSA SHA-??? digital signature
                // ECDSA digital signature
                if (certType < 0)
                    throw JwtErrors.missingProperty("The OAuthJWTCertType must be specified.");

                if (CoreUtil.isEmpty(cert) || CoreUtil.isEmpty(subject))
                    throw JwtErrors.missingCertificate(
                            "The OAuthJWTCert and OAuthJWTCertSubject properties must be specified when using a signing certificate.");

                break;
        }

        // Build the header.
        String headerString = CoreUtil.base64UrlEncode(buildHeader());
        String claimsString = CoreUtil.base64UrlEncode(buildClaims());

        // The signing input is the two encoded parts joined by a dot, and the same prefix is
        // reused in the final token.
        String content = headerString + "." + claimsString;

        byte[] signature = null;

        // Calculate the content signature.
        switch (algorithmIndex) {
            case 0:
            case 1:
            case 2:
                // HMAC SHA digital signature
                signature = signHmac(content, encKey, algorithmIndex);
                break;

            case 3:
            case 4:
            case 5:
                // RSA SHA-??? digital signature
                signature = signRsa(content, certType, cert, certPass, subject,
                        algorithmIndex);
                break;

            case 6:
            case 7:
            case 8:
                // ECDSA SHA-??? digital signature
                signature = signEcdsa(content, certType, cert, certPass, subject,
                        algorithmIndex);
                break;
        }

        // The signature bytes are base64url encoded like the other parts and appended as the third
        // dot-separated segment.
        String sigString = CoreUtil.base64UrlEncodeBytes(signature);

        // Finally, rebuild the assertion.
        String assertion = headerString + "." + claimsString + "." + sigString;

        return assertion;
    }
}
