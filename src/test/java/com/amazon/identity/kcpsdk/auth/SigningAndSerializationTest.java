/*
 * Checks three helpers used for signing and storage: a JSON round trip of nested string maps, the
 * three-part token that JwtSigner builds, and the short hash of a string. JwtSigner is subclassed
 * here with a plain SHA-256 digest as computeSignature, so the test can recompute the signature
 * and compare it. getSigner depends on a static factory, which the test registers and then clears.
 */
package com.amazon.identity.kcpsdk.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigningAndSerializationTest {

    @Test
    public void credentialMapsRoundTripThroughJson() {
        Map<String, Map<String, String>> credentials = new HashMap<>();
        credentials.put("account", new HashMap<>(Map.of("token", "t1", "name", "Ann")));
        credentials.put("device", new HashMap<>(Map.of("serial", "42")));
        // Two outer keys with their inner maps come back equal after serialize and then
        // deserialize.
        assertEquals(credentials, CredentialMapSerializer.deserialize(CredentialMapSerializer.serialize(credentials)));

        // An empty map serializes to null rather than to an empty JSON object, and text that isn't
        // JSON deserializes to an empty map instead of throwing.
        assertNull(CredentialMapSerializer.serialize(Collections.emptyMap()));
        assertEquals(Collections.emptyMap(), CredentialMapSerializer.deserialize("{not json"));
    }

    @Test
    public void jwtSignatureSignsHeaderAndPayload() throws Exception {
        JwtSigner signer = new JwtSigner() {
            @Override
            byte[] computeSignature(byte[] data) {
                return sha256(data);
            }
        };
        // sign returns the header, payload and signature joined by dots, and the next assertion
        // shows the header holds only the type argument.
        String[] parts = signer.sign("JWT", new JSONObject().put("sub", "ann")).split("\\.");

        assertEquals("{\"typ\":\"JWT\"}", new String(Base64.decode(parts[0], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("{\"sub\":\"ann\"}", new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        // The signature covers the encoded header and payload joined by a dot, the same bytes that
        // are rebuilt here.
        assertArrayEquals(sha256((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)),
                Base64.decode(parts[2], Base64.URL_SAFE));
    }

    @Test
    public void getSignerMakesASignerFromTheRegisteredFactory() throws Exception {
        // With no factory registered, getSigner returns null.
        assertNull(JwtSigner.getSigner());
        JwtSigner.setSignerFactory(() -> new JwtSigner() {
            @Override
            byte[] computeSignature(byte[] data) {
                return sha256(data);
            }
        });
        try {
            assertEquals(3, JwtSigner.getSigner().sign("JWT", new JSONObject().put("sub", "ann")).split("\\.").length);
        } finally {
            // The factory is static state, so it is reset even when the assertion fails, which
            // keeps the null check above true for tests that run afterwards.
            JwtSigner.setSignerFactory(null);
        }
    }

    @Test
    public void shortHashIsEightHexDigitsOfSha256() {
        // SHA-256("abc") = ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad
        assertEquals("e5dae222", ShortHashes.shortHash("abc"));
        assertNull(ShortHashes.shortHash(null));
    }

    /**
     * Wraps the checked exception from getInstance so the overrides and lambdas above can call it.
     */
    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
