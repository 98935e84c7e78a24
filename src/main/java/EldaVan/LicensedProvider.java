/*
 * Gate for providers that need a licence; a failure is reported by throwing.
 */
package EldaVan;

/**
 * A provider that runs only under a licence: checkLicense fails unless the licence allows the
 * module.
 */
public interface LicensedProvider
{
	void checkLicense(String licenseUid, String module) throws Exception;
}
