/*
 * Drives the auth response parsers with hand-written XML and checks what they yield. The parse
 * helper feeds a parser its three stages in order (headers, body, finish) before reading the
 * result. authFailed does the same through a CompositeResponseParser that wraps a deregistration
 * parser, and reports whether the body's error counts as an authentication failure. The
 * registration test loads XML into a ResponseBodyBuffer and passes its elements through the device
 * map and URL value parsers into AuthorizationData.
 */
package com.amazon.identity.kcpsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.identity.kcpsdk.common.HeaderStore;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.ResponseBodyBuffer;
import com.amazon.identity.kcpsdk.common.WebResponseParser;
import com.amazon.identity.kcpsdk.common.XmlElements;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

    @Test
    public void deregistrationRepliesParseIntoAResult() {
        // An empty response element carries no error, so the result's error is null.
        assertNull(((DeregisterResult) parse(new DeregisterResponseParser(), "<response/>")).getError());
        DeregisterResult failed = (DeregisterResult) parse(new DeregisterResponseParser(),
                "<response><error><code>DeviceNotRegistered</code></error></response>");
        assertEquals(DeregisterDeviceErrorType.DeregisterDeviceErrorTypeFailed, failed.getError().getErrorType());

        DeregisterResponseParser malformed = new DeregisterResponseParser();
        // The root is never closed, so the body can't be parsed: the result is null and the parser
        // keeps the reason, which getParseError returns.
        assertNull(parse(malformed, "<response>"));
        assertEquals(ParseError.ParseErrorMalformedBody, malformed.getParseError());
    }

    @Test
    public void authResponseErrorCodesAreMapped() {
        // The text element becomes the message and error_code 2 comes back as code 3. The lines
        // below show that 0 stays 0 and 4 becomes 5, while 9, a non-numeric value and a missing
        // element all fall to 7.
        AuthError error = (AuthError) parse(new AuthResponseParser(),
                "<response><error_code>2</error_code><text>bad password</text></response>");
        assertEquals(3, error.getCode());
        assertEquals("bad password", error.getMessage());
        assertEquals(0, code("<response><error_code>0</error_code></response>"));
        assertEquals(5, code("<response><error_code>4</error_code></response>"));
        assertEquals(7, code("<response><error_code>9</error_code></response>"));
        assertEquals(7, code("<response><error_code>two</error_code></response>"));
        assertEquals(7, code("<other/>"));
    }

    @Test
    public void registrationDataHoldsParsedDeviceMapsAndUrlValues() {
        ResponseBodyBuffer buffer = new ResponseBodyBuffer();
        // Device B's name refers to device type A, so the assertions below expect A's name,
        // tablet, under B, next to B's own serial.
        byte[] xml = ("<registration><device_maps><map deviceType=\"A\"><name>tablet</name></map>"
                + "<map deviceType=\"B\"><name refDeviceType=\"A\"/><serial>42</serial></map></device_maps>"
                + "<urlValues><urlValue><url>https://x/y</url><value>v</value></urlValue></urlValues></registration>")
                .getBytes(StandardCharsets.UTF_8);
        buffer.append(xml, xml.length);
        Element root = buffer.getDocument().getDocumentElement();

        AuthorizationData data = new AuthorizationData("account");
        // Attributes are keyed by the deviceType attribute, then by each child element's name,
        // which maps to its text.
        data.replaceAttributes(DeviceMapParser.parseDeviceMaps(XmlElements.getChildElement(root, "device_maps")));
        data.addDeviceEntries(new UrlValueParser().parseUrlValues(XmlElements.getChildElement(root, "urlValues")));

        assertEquals("tablet", data.getAttributes().get("B").get("name"));
        assertEquals("42", data.getAttributes().get("B").get("serial"));
        assertEquals("https://x/y", data.getDeviceEntries().get(0).getUrl());
        assertEquals("v", data.getDeviceEntries().get(0).getValue());
    }

    @Test
    public void authenticationErrorsHiddenInAResponseAreTold() {
        // Two cases count as a failure: status 500 with a text/plain body, and status 200 with no
        // Content-Type and a body in the Errors/Error/Code form. A 200 text/xml reply with
        // DeviceNotRegistered, a 200 JSON reply, a 404 and a 500 whose body isn't XML do not.
        assertTrue(authFailed(500, "text/plain", "<response><error><code>InternalError</code></error></response>"));
        assertTrue(authFailed(200, null, "<Errors><Error><Code>DEVICE_MASTER_SERVICE_ERROR</Code></Error></Errors>"));
        assertFalse(authFailed(200, "text/xml", "<response><error><code>DeviceNotRegistered</code></error></response>"));
        assertFalse(authFailed(200, "application/json", "<response><error><code>InternalError</code></error></response>"));
        assertFalse(authFailed(404, "text/xml", "<response><error><code>InternalError</code></error></response>"));
        assertFalse(authFailed(500, "text/xml", "not xml"));
    }

    private static boolean authFailed(int status, String contentType, String body) {
        HeaderStore headers = new HeaderStore();
        headers.setStatusCode(status);
        if (contentType != null) {
            headers.addHeader("Content-Type", contentType);
        }
        // The composite takes the headers first, then the whole body in one call, then finish, and
        // getUseInnerError is read only after finishProcessing.
        CompositeResponseParser parser = new CompositeResponseParser(new ParserAdapter(new DeregisterResponseParser()));
        parser.processHeaders(headers);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        parser.processBody(bytes, bytes.length);
        parser.finishProcessing();
        return !parser.getUseInnerError();
    }

    private static int code(String xml) {
        return ((AuthError) parse(new AuthResponseParser(), xml)).getCode();
    }

    /**
     * Returns Object because each parser yields its own result type, and callers cast it. Nothing
     * is set on the HeaderStore passed in.
     */
    private static Object parse(WebResponseParser<?> parser, String xml) {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        parser.parseHeaders(new HeaderStore());
        parser.parseBody(bytes, bytes.length);
        parser.finishParse();
        return parser.getParsedResult();
    }
}
