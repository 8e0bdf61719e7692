package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Answer to a transaction test; only the common result and error messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionTestResponse")
public class TransactionTestResponse extends ResponseBase {
}
