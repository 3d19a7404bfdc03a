// Stand-in for the Amazon sign-in (MAP) API's MAPInformationProvider, which the app only extends.
// A plain class here: the local sign-in service shares nothing with other apps.
package com.amazon.identity.auth.device.api;

public class MAPInformationProvider {
}
