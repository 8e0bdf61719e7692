package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Transaction test; carries only the transaction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionTestRequest")
public class TransactionTestRequest extends RequestBase {
}
