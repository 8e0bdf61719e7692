package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Study cleanup request; carries only the transaction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CleanupStudyRequest")
public class CleanupStudyRequest extends RequestBase {
}
