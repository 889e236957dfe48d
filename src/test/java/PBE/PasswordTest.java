/*
 * Checks that a password encrypted under one passcode decrypts to itself only under that same
 * passcode.
 */
package PBE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class PasswordTest {
	@Test
	void decryptGivesThePasswordBackOnlyUnderItsPasscode() throws Exception {
		String encrypted = Password.encrypt("manager", "changeme".toCharArray());
		assertNotEquals("manager", encrypted);
		assertEquals("manager", Password.decrypt(encrypted, "changeme".toCharArray()));

		String other;
		// A wrong passcode usually fails the padding check and throws, but it can also give other
		// bytes, so both outcomes are folded into a value that must differ from the password.
		try {
			other = Password.decrypt(encrypted, "PLACEHLD".toCharArray());
		} catch (GeneralSecurityException e) {
			other = null;
		}
		assertNotEquals("manager", other);
	}
}
