/*
 * Signs and checks a map of request headers using HMAC-SHA256 keyed by a shared password. generate
 * stores the app key and five random hex values as SW-data1 to SW-data5. It signs "key.value" for
 * one randomly chosen value, Base64-encodes the MAC and hides the chosen index inside the Token
 * header. validate removes that index, recomputes the MAC over the named SW-data header and
 * rejects any mismatch or missing header by throwing.
 */
package br.com.meldaria.auth;

import br.com.meldaria.auth.util.Base64;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SanAuth {
	
    public static void validate(Map<String, String> headers, String password) throws Exception {
        // Either header being absent throws RuntimeException before any parsing.
        String token = headers.get("Token");
        String key = headers.get("SW-appKey");
        if (token == null || key == null) {
            throw new RuntimeException("Não autorizado");
        }

        // The character at position 4 tells which SW-data header was signed; the rest is the signature
        String sInd = token.substring(4, 5);
        int ind;
        try {
            ind = Integer.parseInt(sInd);
        } catch (NumberFormatException e) {
            throw e;
        }
        // Dropping the inserted digit restores the Base64 MAC, so "abcd3efgh" becomes "abcdefgh".
        String trueToken = token.substring(0, 4) + token.substring(5);
        String stringRand = headers.get("SW-data" + ind);
        if (stringRand == null) {
            throw new RuntimeException("Não autorizado");
        }
        String tokenSign;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(password.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // The trim mirrors the trim applied to Token in generate, so both sides compare the
            // same text.
            tokenSign = new String(Base64.encode(sha256_HMAC.doFinal((key + "." + stringRand).getBytes()))).trim();
        } catch (Exception e) {
            throw e;
        }

        // MessageDigest.isEqual returns false on any length or byte difference.
        if (!MessageDigest.isEqual(tokenSign.getBytes(), trueToken.getBytes())) {
            throw new RuntimeException("Não autorizado");
        }
    }

    public static Map<String, String> generate(String key, String password) throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("SW-appKey", key);
        Random generator = new Random();
        for (int i = 1; i <= 5; i++) {
            String number = Integer.toHexString(generator.nextInt());
            headers.put("SW-data" + i, number);
        }
        String tokenSign;
        // nextInt(5) yields 0 to 4, so selectedRand is 1 to 5. It is always a single digit, which
        // validate reads as exactly one character.
        int selectedRand = 1 + generator.nextInt(5);
        String stringRand = headers.get("SW-data" + selectedRand);
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(password.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            tokenSign = new String(Base64.encode(sha256_HMAC.doFinal((key + "." + stringRand).getBytes())));
        } catch (Exception e) {
            throw e;
        }
        // Embed the index of the signed SW-data header at position 4 of the signature
        String finalToken = tokenSign.substring(0, 4) + selectedRand + tokenSign.substring(4);
        headers.put("Token", finalToken.trim());
        return headers;
    }

    public static void main(String[] args) {
        try {
            Map<String, String> headers = generate("YOUR_APP_KEY", "YOUR_PASSWORD");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                System.out.printf("%s: %s \n", header.getKey(), header.getValue());
            }
            try {
                // This passes only because the same password given to generate is used here.
                validate(headers, "YOUR_PASSWORD");
                System.out.printf("Validado!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
