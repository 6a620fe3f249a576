// Stand-in for the platform's utilities: random digits from SecureRandom.
package com.elvevik.utils;

import java.security.SecureRandom;

public class Utils {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateRandomNumericString(int length) {
		var digits = new StringBuilder(length);
		for(int i = 0; i < length; i++)
			digits.append(RANDOM.nextInt(10));
		return digits.toString();
	}
}
