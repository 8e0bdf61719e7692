package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Validation request; carries only the transaction.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateRequest")
public class ValidateRequest extends RequestBase {

    /**
     * Mount points of a validation; no members are used.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "MountPoints")
    public static class MountPoints {
    }
}
