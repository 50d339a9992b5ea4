package prinovan.u2mv;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Salt generation and the two-stage SHA-1 password hash.
 */
class Security {

	
	/**
	 * Generates a 20-char random salt
	 */
	static String generateSalt(){

		SecureRandom rand = getRandom();
		
		StringBuffer salt = new StringBuffer(20);

		for (int n = 1; n <= 20; n++){
			// generate random value from 0-88
			int randInt = rand.nextInt(89);
			// adjust for acceptable u2mv salt value chars (89 chars, starting at !)
			// equals a char between ! and y
			char nextChar = (char)(33 + randInt);
			salt.append(nextChar);
		}

		return salt.toString();
	}


	/**
	 * Apply the password hashing algorithm
	 */
	static byte[] encrypt(String password, String salt){
		// Stage 1 is SHA-1 of the password, and the salted stage follows.
		byte[] stage1 = hashPassword(password);
		return encrypt(stage1, salt);
	}
	
	/**
	 * Input password-- which may be encrypted already or may not
	 */
	static byte[] hashPassword(String password){
		try {
			MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
			// getBytes uses the platform default charset, so a non-ASCII password can hash
			// differently under another default.
			return sha.digest(password.getBytes());
		} catch (NoSuchAlgorithmException e){
			throw new ConnectionFault("Error encoding password", e);
		}
	}

	/**
	 * Takes the hashed login password and salt chars 
	 * and passes them through the authentication hash 
	 */
	static byte[] encrypt(byte[] stage1, String salt){
		try {
			
			// Result is SHA-1(salt bytes followed by SHA-1(stage1)) XOR stage1.
			MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
	
			// another pass through the SHA1 hash algorithm
			byte[] stage2 = sha.digest(stage1);
			
			sha.reset();
			sha.update(salt.getBytes());
			byte[] hash = sha.digest(stage2);
	
			// do xor of hashed final obscured value over 
			// stage1 hashed password value
			int len = hash.length;
			// Both arrays are 20-byte SHA-1 digests, so the index stays within stage1.
			for (int i=0; i < len; i++){
				hash[i] ^= stage1[i];
			} 
	
			return hash;
		} catch (NoSuchAlgorithmException e){
			throw new ConnectionFault("Error encoding password", e);
		}
	}


	static SecureRandom getRandom(){
		SecureRandom rand;
		try {
			rand = SecureRandom.getInstance("SHA1PRNG", "SUN");
		} catch (Exception e){
			throw new ConnectionFault(
					"Unable to instantiate SecureRandom", e);
		}
		// Force the generator to seed itself.
		rand.nextInt();
		return rand;
	}

	/**
	 * Seed a SecureRandom with the next 8-byte sample.
	 */
	private static void refreshSeed(SecureRandom rand){
		synchronized (rand){
			rand.setSeed(rand.generateSeed(8));
		}
	}

}
