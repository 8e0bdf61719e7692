package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer to a validate request; only the common result and error messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateResponse")
public class ValidateResponse extends ResponseBase {
}
