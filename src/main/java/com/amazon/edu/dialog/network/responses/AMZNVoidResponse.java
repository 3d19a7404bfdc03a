package com.amazon.edu.dialog.network.responses;

/**
 * The payload of calls that answer nothing but success or an error.
 */
public class AMZNVoidResponse {
}
