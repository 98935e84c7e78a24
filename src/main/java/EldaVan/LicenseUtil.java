package EldaVan;

/**
 * License checking helpers.
 */
public class LicenseUtil {
    /**
     * Formats a machine key for display.
     *
     * @param machineKey The machine key.
     * @return A formatted string.
     */
    public static String formatMachineKey(String machineKey) throws Exception {
        if (machineKey == null)
            throw ErrorFactory.create(new ErrorRecord("Machine key is null."));

        // Normalize and remove dashes
        machineKey = CoreUtil.replace(CoreUtil.toUpper(
                CoreUtil.strip(machineKey)), "-", "");

        // At least 10 characters remain after stripping dashes, so charAt(6) and charAt(7) are in
        // range.
        if (machineKey.length() < 10)
            throw ErrorFactory.create(new ErrorRecord("Machine key is too short."));

        // Drop the first 6 characters when they are followed by "SU"
        if (machineKey.charAt(6) == 'S' && machineKey.charAt(7) == 'U')
            machineKey = machineKey.substring(6);

        // Build the display machine key
        StringBuilder builder = new StringBuilder();

        // The display key always starts with 'X' and ends with six '*'. Example: "ABCDEFGHJK"
        // gives "XABCD-EFGHJ-K****-**".
        builder.append('X');

        for (int i = 0; i < machineKey.length(); i++)
            builder.append(normalizeChar(machineKey.charAt(i)));

        for (int i = 0; i < 6; i++)
            builder.append('*');

        // Split every 5th char by '-'
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < builder.length(); i++) {
            // A dash goes before every index divisible by 5, so there is never a leading or
            // trailing dash.
            if (i > 0 && (i % 5) == 0)
                sb.append('-');

            sb.append(builder.charAt(i));
        }

        return sb.toString();
    }

    private static char normalizeChar(char ch) {
        switch (ch) {
            case 'l':
            case 'i':
                return '1';
            case 'o':
            case 'q':
                return '0';
            case 'I':
            case 'L':
                return '1';
            case 'O':
            case 'Q':
                return '0';
            default:
                return ch;
        }
    }

    /**
     * Checks the license.
     *
     * @param outText      A string describing the license type.
     * @param outValid     Always set to false.
     * @param outExpiring  True if the current implementation is an expiring trial.
     * @param outEditCount Filled in by the license validation.
     * @return True if the current implementation is licensed.
     */
    public static boolean checkLicense(String[] outText, boolean[] outValid,
                                       boolean[] outExpiring, int[] outEditCount) throws Exception {
        // The masked key is computed but discarded.
        return checkLicenseDetailed(outText, outValid, outExpiring, outEditCount,
                new String[1]);
    }

    /**
     * Checks the license and returns a masked machine key.
     *
     * @param outText      A string describing the license type.
     * @param outValid     Always set to false.
     * @param outExpiring  True if the current implementation is an expiring trial.
     * @param outEditCount Filled in by the license validation.
     * @param outKey       The masked machine key.
     * @return True if the current implementation is licensed.
     */
    public static boolean checkLicenseDetailed(String[] outText, boolean[] outValid,
                                               boolean[] outExpiring, int[] outEditCount, String[] outKey) throws Exception {
        // All outputs are reset first so every return path, including a throwing validate, leaves
        // defaults behind.
        outKey[0] = "";
        outText[0] = "";
        outEditCount[0] = 0;
        outValid[0] = false;
        outExpiring[0] = false;

        int[] error = new int[]{0};
        String[] vendorCode = new String[]{""};

        // Exceptions from validate are swallowed; the outcome is decided by error[0] alone.
        try {
            vendorCode[0] = ValueEncoder.validate(0, null, error, vendorCode, false,
                    false, outEditCount);
        } catch (Exception ex) {
        }

        // The license is valid
        if (error[0] == 0) {
            if ((!CoreUtil.isEmpty(vendorCode[0])) & CoreUtil.toUpper(vendorCode[0]).
                    startsWith("EXPIRING TRIAL"))
                outExpiring[0] = true;

            // Decode the vendor code in a human-readable text
            outText[0] = ValueEncoder.describe(vendorCode[0]);

            // Get the masked machine key
            if (!outExpiring[0] && !CoreUtil.isEmpty(vendorCode[0]))
                outKey[0] = formatMachineKey(vendorCode[0]);

            // Returns true even when the text or the masked key stays empty.
            return true;
        }
        // The license is not valid
        else {
            // On the unlicensed path only error code 9 sets outExpiring.
            outExpiring[0] = (error[0] == 9);
            outText[0] = "NOT LICENSED";
        }

        return false;
    }
    /**
     * Runs a licence procedure (coreInstallLicense): SYS_ACTIVATELICENSE validates its ProductKey,
     * SYS_INSTALLTRIALLICENSE its Email, with the licence engine, and fails when the engine refuses.
     * Returns false for any other procedure.
     */
    public static boolean installLicense(String procedure, PropertyList parameters, boolean install) throws Exception {
        boolean trial = "SYS_INSTALLTRIALLICENSE".equalsIgnoreCase(procedure);
        if (!trial && !"SYS_ACTIVATELICENSE".equalsIgnoreCase(procedure))
            return false;
        int[] code = { 0 };
        PropertyEntry key = ValueEncoder.lookup(parameters, trial ? "Email" : "ProductKey");
        ValueEncoder.validate(0, key == null ? null : key.getValue(), code, new String[] { "" }, install, trial, new int[] { 0 });
        if (code[0] != 0)
            throw ErrorFactory.create(new ErrorRecord("The license could not be installed: NOT LICENSED."));
        return true;
    }
}
