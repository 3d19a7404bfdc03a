/*
 * Subclass of MAPInformationProvider that adds nothing and inherits all of its behavior.
 */
package com.amazon.edu.dialog.utils;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

public class DialogMAPInformationProvider extends MAPInformationProvider {
}
