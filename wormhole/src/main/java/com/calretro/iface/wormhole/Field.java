package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One column of a record: its column id and its value, absent when the column has none.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Field", propOrder = {
    "colid",
    "value"
})
public class Field {

    @XmlElement(name = "Colid", required = true)
    protected String colid;
    @XmlElement(name = "Value")
    protected String value;

    public void setColid(String value) {
        this.colid = value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
