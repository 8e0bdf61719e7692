package com.calretro.iface.wormhole;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Common part of every response: the result and any error messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseBase", propOrder = {
    "result",
    "errorMessage"
})
@XmlSeeAlso({
    // Lets a context built from this base type bind every listed response subclass.
    CleanupObjectResponse.class,
    RepohandlerCallbackResponse.class,
    CleanupStudyResponse.class,
    TransactionTestResponse.class,
    ImportStudiesResponse.class,
    DeleteStudyResponse.class,
    StoreDicomObjectResponse.class,
    ValidateResponse.class
})
public class ResponseBase {

    @XmlElement(name = "Result", required = true)
    protected String result;
    @XmlElement(name = "ErrorMessage")
    protected List<String> errorMessage;

    public String getResult() {
        return result;
    }

    public void setResult(String value) {
        this.result = value;
    }

    /**
     * The live list, created on first use; add to it to set error messages.
     */
    public List<String> getErrorMessage() {
        if (errorMessage == null) {
            errorMessage = new ArrayList<String>();
        }
        return this.errorMessage;
    }
}
