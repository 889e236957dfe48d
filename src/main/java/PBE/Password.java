package PBE;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The Password setting of standby.properties is the database password encrypted with
 * password-based encryption keyed by a passcode, written as Base64.
 */
public class Password {
	/**
	 * Changing ALGORITHM, SALT or ITERATIONS stops every Password setting already written from
	 * decrypting.
	 */
	static final String ALGORITHM = "PBEWithMD5AndDES";
	static final byte[] SALT = { 0x6d, 0x65, 0x69, 0x65, 0x6e, 0x53, 0x42, 0x59 };
	static final int ITERATIONS = 1000;

	static Cipher cipher(int mode, char[] passcode) throws GeneralSecurityException{
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode,
			SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(passcode)),
			new PBEParameterSpec(SALT, ITERATIONS));
		return cipher;
	}

	public static String encrypt(String password, char[] passcode) throws GeneralSecurityException{
		return Base64.getEncoder().encodeToString(
			cipher(Cipher.ENCRYPT_MODE, passcode).doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * A wrong passcode most often fails the padding check and throws, but it may instead return
	 * unreadable text. Input that is not Base64 throws IllegalArgumentException.
	 */
	public static String decrypt(String encrypted, char[] passcode) throws GeneralSecurityException{
		return new String(
			cipher(Cipher.DECRYPT_MODE, passcode).doFinal(Base64.getDecoder().decode(encrypted)),
			StandardCharsets.UTF_8);
	}

	/**
	 * Prints the value of the Password setting for the password given as the argument, under the
	 * passcode the three programs decrypt with.
	 */
	public static void main(String[] args) throws Exception{
		char [] passcode = { 'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e' };
		// Without an argument this throws ArrayIndexOutOfBoundsException.
		System.out.println(encrypt(args[0], passcode));
	}
}
