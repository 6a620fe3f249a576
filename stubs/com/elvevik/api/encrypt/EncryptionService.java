// Stand-in for the platform's encryption service: AES-GCM with a key made at start, text in Base64.
package com.elvevik.api.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

@Service
public class EncryptionService {

	private final SecureRandom random = new SecureRandom();
	private final byte[] key = new byte[32];

	public EncryptionService() {
		random.nextBytes(key);
	}

	public String encrypt(String text) {
		var iv = new byte[12];
		random.nextBytes(iv);
		var sealed = cipher(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
	}

	public String decrypt(String text) {
		var data = Base64.getDecoder().decode(text);
		return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12), Arrays.copyOfRange(data, 12, data.length)), StandardCharsets.UTF_8);
	}

	private byte[] cipher(int mode, byte[] iv, byte[] data) {
		try {
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
