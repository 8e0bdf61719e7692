/*
 * Builds empty instances of the wormhole SOAP service's request, response, record and nested
 * types, giving JAXB a registry of factory methods for the bound classes. The port type interface
 * points at this class through @XmlSeeAlso, so each type returned here joins the binding context
 * built for that interface.
 */
package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * The class holds no state, so the factory methods behave the same on any instance.
     */
    public ObjectFactory() {
    }

    /**
     * Each create method returns a new, unpopulated object from its no-argument constructor, and
     * callers set the fields afterwards.
     */
    public StoreDicomObjectResponse createStoreDicomObjectResponse() {
        return new StoreDicomObjectResponse();
    }

    public CleanupStudyResponse createCleanupStudyResponse() {
        return new CleanupStudyResponse();
    }

    /**
     * Nested types are created as Outer.Inner, and the method name joins both names:
     * ImportStudiesRequest.Study comes from createImportStudiesRequestStudy.
     */
    public ImportStudiesRequest.Study createImportStudiesRequestStudy() {
        return new ImportStudiesRequest.Study();
    }

    public ValidateResponse createValidateResponse() {
        return new ValidateResponse();
    }

    public ValidateRequest createValidateRequest() {
        return new ValidateRequest();
    }

    public TransactionTestRequest createTransactionTestRequest() {
        return new TransactionTestRequest();
    }

    public TransactionTestResponse createTransactionTestResponse() {
        return new TransactionTestResponse();
    }

    public DeleteStudyResponse createDeleteStudyResponse() {
        return new DeleteStudyResponse();
    }

    public CleanupObjectRequest createCleanupObjectRequest() {
        return new CleanupObjectRequest();
    }

    public CleanupStudyRequest createCleanupStudyRequest() {
        return new CleanupStudyRequest();
    }

    /**
     * RequestBase itself can be built here too, giving an object whose only element is the
     * Transaction string.
     */
    public RequestBase createRequestBase() {
        return new RequestBase();
    }

    public Record createRecord() {
        return new Record();
    }

    public ImportStudiesResponse.ImportResult createImportStudiesResponseImportResult() {
        return new ImportStudiesResponse.ImportResult();
    }

    public ResponseBase createResponseBase() {
        return new ResponseBase();
    }

    public ImportStudiesRequest createImportStudiesRequest() {
        return new ImportStudiesRequest();
    }

    public RepohandlerCallbackRequest createRepohandlerCallbackRequest() {
        return new RepohandlerCallbackRequest();
    }

    public RepohandlerCallbackResponse createRepohandlerCallbackResponse() {
        return new RepohandlerCallbackResponse();
    }

    public CleanupObjectResponse createCleanupObjectResponse() {
        return new CleanupObjectResponse();
    }

    public Field createField() {
        return new Field();
    }

    /**
     * The MountPoints holder nested in ValidateRequest has its own factory method, like the nested
     * Study and ImportResult types.
     */
    public ValidateRequest.MountPoints createValidateRequestMountPoints() {
        return new ValidateRequest.MountPoints();
    }

    public StoreDicomObjectRequest createStoreDicomObjectRequest() {
        return new StoreDicomObjectRequest();
    }

    public DeleteStudyRequest createDeleteStudyRequest() {
        return new DeleteStudyRequest();
    }

    public ImportStudiesResponse createImportStudiesResponse() {
        return new ImportStudiesResponse();
    }
}
