package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.XmlElements;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds per-device-type field maps from XML. A field with refDeviceType takes its value from the
 * field of the same name in the other device type's map.
 */
public final class DeviceMapParser {
	/**
	 * A field of deviceType whose value is copied from refDeviceType's map under the same element
	 * name.
	 */
	static final class DeviceRef {
		private final String deviceType;
		private final String elementName;
		private final String refDeviceType;
		
		public DeviceRef(final String deviceType, final String elementName, final String refDeviceType) {
			this.deviceType = deviceType;
			this.elementName = elementName;
			this.refDeviceType = refDeviceType;
		}

		public String getElementName() {
			return elementName;
		}

		public String getRefDeviceType() {
			return refDeviceType;
		}

		public String getDeviceType() {
			return deviceType;
		}
	}

	/**
	 * A null root yields an empty map.
	 */
	public static Map<String, Map<String, String>> parseDeviceMaps(
			final Element deviceMapRoot) {
		// never null
		final Map<String, Map<String, String>> deviceMaps = new HashMap<String, Map<String, String>>();

		// list of pending dependencies between devices
		final List<DeviceRef> deviceDependencies = new LinkedList<DeviceRef>();

		// 2-level map structure
		// 1st level: device type
		// 2nd level: parameters, key = param name, value = param value

		if (deviceMapRoot != null) {
			final NodeList deviceMapNodes = deviceMapRoot.getChildNodes();
			for (int i = 0; i < deviceMapNodes.getLength(); ++i) {
				final Node deviceMapChildNode = deviceMapNodes.item(i);
				// skip non-element nodes
				if (deviceMapChildNode.getNodeType() == Node.ELEMENT_NODE) {
					final Element deviceMapChildElement = (Element) deviceMapChildNode;
					// Children without a deviceType attribute are ignored entirely.
					if (deviceMapChildElement.hasAttribute("deviceType")) {
						// get the device type
						final String deviceType = deviceMapChildElement
								.getAttribute("deviceType");

						// get or create an entry for this device type
						Map<String, String> deviceMap;

						// Repeated elements with the same deviceType merge into one map; a later
						// field with the same name overwrites the earlier value.
						if (!deviceMaps.containsKey(deviceType)) {
							deviceMap = new HashMap<String, String>();
							deviceMaps.put(deviceType, deviceMap);
						} else {
							deviceMap = deviceMaps.get(deviceType);
						}

						// iterate through the fields

						final NodeList fieldSetNode = deviceMapChildNode
								.getChildNodes();
						for (int j = 0; j < fieldSetNode.getLength(); ++j) {
							final Node keyElementNode = fieldSetNode.item(j);
							// skip non-element nodes
							if (keyElementNode.getNodeType() == Node.ELEMENT_NODE) {
								final Element keyElement = (Element) keyElementNode;

								// record the dependencies between device types
								// for later solving
								if (keyElement.hasAttribute("refDeviceType")) {
									final String refDeviceType = keyElement
											.getAttribute("refDeviceType");
									final DeviceRef ref = new DeviceRef(
											deviceType,
											keyElementNode.getNodeName(),
											refDeviceType);
									// References are resolved only after every element is read, so
									// a device may refer to a device type declared later in the
									// document.
									deviceDependencies.add(ref);
								} else {
									// no dependency => add to this device
									// map directly

									final String value = XmlElements
											.getText(keyElement);
									deviceMap.put(keyElementNode.getNodeName(),
											value);
								}
							}
						}
					}
				}
			}

			// solve dependent device maps
			for (final DeviceRef item : deviceDependencies) {
				final String from = item.getRefDeviceType();
				final String to = item.getDeviceType();
				final String key = item.getElementName();

				// get the value of the referenced device map
				final Map<String, String> srcMap = deviceMaps.get(from);
				final Map<String, String> targetMap = deviceMaps
						.get(to);
				// This copies whatever the source map holds now. References resolve in document
				// order, so a reference to a copied field sees its value only if that copy came
				// first. A field absent from the source is stored as null.
				targetMap.put(key, srcMap.get(key));
			}
		}
		return deviceMaps;
	}
}
