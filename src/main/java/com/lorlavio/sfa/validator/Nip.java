package com.lorlavio.sfa.validator;

/**
 * The Polish tax number (NIP): ten digits, optionally separated by spaces or hyphens and led by
 * "PL", whose last digit is the weighted checksum of the first nine.
 */
public final class Nip {

	private static final int[] WEIGHTS = {6, 5, 7, 2, 3, 4, 5, 6, 7};

	private Nip() {
	}

	public static boolean isValid(String nip) {
		if (nip == null)
			return false;
		String digits = nip.replaceAll("[\\s-]", "");
		if (digits.toUpperCase().startsWith("PL"))
			digits = digits.substring(2);
		if (!digits.matches("\\d{10}"))
			return false;
		int sum = 0;
		for (int i = 0; i < WEIGHTS.length; i++)
			sum += WEIGHTS[i] * (digits.charAt(i) - '0');
		int check = sum % 11;
		return check != 10 && check == digits.charAt(9) - '0';
	}
}
