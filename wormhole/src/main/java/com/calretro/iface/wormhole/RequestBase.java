/*
 * Common base for the service's request messages, carrying one Transaction element that JAXB reads
 * and writes directly on the field rather than through the accessors.
 */
package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestBase", propOrder = {
    "transaction"
})
@XmlSeeAlso({
    // Listing the request types here makes JAXB bind them whenever RequestBase is bound, and each
    // request type used by WormholePortType appears in this list.
    CleanupObjectRequest.class,
    RepohandlerCallbackRequest.class,
    CleanupStudyRequest.class,
    TransactionTestRequest.class,
    ImportStudiesRequest.class,
    DeleteStudyRequest.class,
    StoreDicomObjectRequest.class,
    ValidateRequest.class
})
public class RequestBase {

    @XmlElement(name = "Transaction", required = true)
    protected String transaction;

    public String getTransaction() {
        return transaction;
    }

    // required = true only marks the element as mandatory in the schema, and this setter still
    // accepts null.
    public void setTransaction(String value) {
        this.transaction = value;
    }
}
