package EldaVan;

/**
 * This is a specialization of AlgorithmIdentifter for use in signatures.
 */
class SignatureAlgorithmIdentifier extends AsnAlgorithmIdentifier {
	
	AsnAlgorithmIdentifier algorithmParams = new AsnAlgorithmIdentifier();
	
	public SignatureAlgorithmIdentifier() { 
		//set defaults for AlgorithmIdentifier
		super(); 

		//set defaults for this signature-specific version of it
		algorithm.oid= "1.2.840.113549.1.1.8"; //MGF1
		// The digest identifier below becomes the parameters of this identifier.
		this.parameters =algorithmParams;
		
		// The SHA-1 identifier is marked as having no parameters.
		algorithmParams.parameters.setPresent(false);
		
		algorithmParams.algorithm.oid= "1.3.14.3.2.26"; //sha1
	}
	
}
