package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.auth.device.utils.ErrorLogger;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds compact JWT-style tokens, base64url(header).base64url(content).base64url(signature);
 * subclasses supply the signature bytes.
 */
public abstract class JwtSigner {
    private static final String TAG = JwtSigner.class.getName();
    
    private static JwtSignerFactory signerFactory = null;

    /**
     * Receives the UTF-8 bytes of "header.content", the exact text that precedes the signature in
     * the token.
     */
    abstract byte[] computeSignature(byte[] data);

    /**
     * Set by subclasses; sign does not check it.
     */
    protected boolean signingEnabled;

    public boolean isSigningEnabled()
    {
        return signingEnabled;
    }

    /**
     * Creates a signed token from a header of the given type and the content.
     * 
     * @param type
     *            value of the "typ" header field
     * @param content
     *            the object being signed
     * @return the signature in 3-part string format
     */
    public final String sign(final String type, final JSONObject content) {
        // first create the header object
        final JSONObject header = new JSONObject();

        try {
            // create the header content
            header.put("typ", type);
        } catch (final JSONException e) {
            // put fails only for a null name, and "typ" is a constant, so this is not expected.
            throw new RuntimeException(e);
        }

        final String unsignedData = encodeSegment(header) + "."
                + encodeSegment(content);

        // compute the signature using the methods from the implementing classes
        try {
            final byte[] data = unsignedData.getBytes("UTF-8");

            final byte[] rawSignature = computeSignature(data);

            // URL-safe alphabet without padding or line breaks, so the token has no '+', '/', '='
            // or newlines.
            final String signature = Base64.encodeToString(rawSignature,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            return unsignedData + "." + signature;
        } catch (final UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached in practice.
            throw new RuntimeException(e);
        }

    }

    static String encodeSegment(final JSONObject json) {
        try {
            final String jsonString = json.toString();

            final byte[] utf8 = jsonString.getBytes("UTF-8");

            return Base64.encodeToString(utf8, Base64.URL_SAFE
                    | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Synchronized with getSigner so later callers see the new factory.
     */
    public static synchronized void setSignerFactory(final JwtSignerFactory factory)
    {
        signerFactory = factory;
    }

    /**
     * Returns null when no factory is set; otherwise whatever the factory creates on this call.
     */
    public static synchronized JwtSigner getSigner()
    {
        if (signerFactory == null) {
            ErrorLogger.debug(TAG, "Jwt Signer Factory is null");
            return null;
        }

        JwtSigner signer = signerFactory.createSigner();
        ErrorLogger.debug(TAG, "Jwt Signer is: " + signer.getClass().getSimpleName());
        return signer;
    }
}
