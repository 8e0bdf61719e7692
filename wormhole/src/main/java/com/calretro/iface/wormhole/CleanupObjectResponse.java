package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer to an object cleanup; only the common result and error messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CleanupObjectResponse")
public class CleanupObjectResponse extends ResponseBase {
}
