package EldaVan;

/**
 * Options parser that hands security related options to an options handler.
 *
 */
public class SignatureOptionsParser extends OptionsParserBase {

    OptionsHandler optionsHandler;
    private String suffix = ""; // Suffix to use in description
    private boolean tempFile = false;

    /**
     * Returns a new signature options parser.
     *
     * @param processor first object passed to the base parser and the handler
     * @param setter second object passed to the base parser and the handler
     */
    public SignatureOptionsParser(Object processor, Object setter) {
        super(processor, setter);
        this.optionsHandler = new OptionsHandler(processor, setter);
    }

    @Override
    protected boolean usesTempFile() {
        return tempFile;
    }

    public void setEnabledFlag(boolean enabledFlag) {
        optionsHandler.setEnabled(enabledFlag);
    }

    public void setKeyName(String keyName) {
        optionsHandler.setKeyName(keyName);
    }

    public void setCertName(String certName) {
        optionsHandler.setCertName(certName);
    }

    public void setSecondaryFlag(boolean secondaryFlag) {
        optionsHandler.setSecondary(secondaryFlag);
    }

    @Override
    public String describe() {
        // suffix is never changed from its empty value here, so the base description is returned.
        return suffix.length() > 0 ? getPrefix() + suffix : super.describe();
    }

    @Override
    protected String parseOption(OptionSet opt) throws ApiException {
        // Setting either option goes to both the handler and the base parser; reading it goes only
        // to the handler through the next branch.
        if (!opt.isUnset() && (opt.has("UseCryptoAPI") || opt.has("UseInternalSecurityAPI"))) {
            optionsHandler.parseOption(opt);
            return super.parseOption(opt);
        }
        else if (opt.has("UseCryptoAPI") || opt.has("UseInternalSecurityAPI") || opt.has("UsePSS")
            || opt.has("UseOAEP") || opt.has("RequirePSS") || opt.has("RequireOAEP")
            || opt.has("SMIMECapabilities") || opt.has("OAEPRSAHashAlgorithm")
            || opt.has("OAEPMGF1HashAlgorithm") || opt.has("OAEPParams")) {
            // These options are answered by the handler alone and never reach the base parser.
            return optionsHandler.parseOption(opt);
        }
        else if (opt.has("UseTempFile")) {
            if (!opt.isUnset()) {
                tempFile = opt.getFlag();
                // Setting returns an empty string; reading returns "true" or "false".
                return "";
            }
            else {
                return "" + tempFile;
            }
        }
        return super.parseOption(opt);
    }
}
