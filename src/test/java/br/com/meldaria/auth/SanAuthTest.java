/*
 * Tests SanAuth header generation and validation. Headers generated with a password must validate
 * with that same password, and main must print the headers and then validate them. A wrong
 * password or a missing header must be rejected, and a non-digit marker in the token must fail to
 * parse.
 */
package br.com.meldaria.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

public class SanAuthTest {

    @Test
    public void generatedHeadersValidateWithSamePassword() throws Exception {
        Map<String, String> headers = SanAuth.generate("app", "secret");
        assertEquals(7, headers.size());
        // The token is 45 characters: four Base64 characters, a digit from 1 to 5, then 39 more
        // characters and a trailing "=".
        assertTrue(headers.get("Token").matches("[A-Za-z0-9+/]{4}[1-5][A-Za-z0-9+/]{39}="));
        SanAuth.validate(headers, "secret");
    }

    @Test
    public void mainPrintsHeadersAndValidates() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The real stdout is restored in finally, so later tests still print to the console.
        System.setOut(new PrintStream(out));
        try {
            SanAuth.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString();
        assertTrue(printed.contains("SW-appKey: YOUR_APP_KEY"));
        assertTrue(printed.contains("SW-data5: "));
        assertTrue(printed.contains("Token: "));
        assertTrue(printed.endsWith("Validado!"));
    }

    @Test
    public void rejectsMissingHeaderOrWrongSignature() throws Exception {
        Map<String, String> headers = SanAuth.generate("app", "secret");
        assertUnauthorized(headers, "other");
        String token = headers.get("Token");
        // The fifth token character names the SW-data header, so removing that header must fail
        // validation.
        headers.remove("SW-data" + token.charAt(4));
        assertUnauthorized(headers, "secret");
        headers.remove("Token");
        assertUnauthorized(headers, "secret");
        // Putting the token back means only the missing app key can cause this rejection.
        headers.put("Token", token);
        headers.remove("SW-appKey");
        assertUnauthorized(headers, "secret");
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsNonDigitMarker() throws Exception {
        Map<String, String> headers = SanAuth.generate("app", "secret");
        String token = headers.get("Token");
        headers.put("Token", token.substring(0, 4) + "x" + token.substring(5));
        SanAuth.validate(headers, "secret");
    }

    private static void assertUnauthorized(Map<String, String> headers, String password) throws Exception {
        try {
            SanAuth.validate(headers, password);
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail("validated");
        } catch (RuntimeException e) {
            assertEquals("Não autorizado", e.getMessage());
        }
    }
}
