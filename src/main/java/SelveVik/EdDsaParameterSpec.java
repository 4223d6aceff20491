package SelveVik;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

@SuppressWarnings("serial")
class EdDsaParameterSpec implements Serializable, AlgorithmParameterSpec {

	private int algorithm;

	public EdDsaParameterSpec(int algorithm) {

		// Only algorithm values 3 through 6 are accepted; anything else fails construction, so
		// getAlgorithm always returns one of them.
		if (algorithm != 3
				&& algorithm != 4
				&& algorithm != 5
				&& algorithm != 6) {
			throw new ProviderException(280,
					"Invalid EdDSA algorithm.");
		}
		this.algorithm = algorithm;
	}

	public int getAlgorithm() {
		return algorithm;
	}

}
