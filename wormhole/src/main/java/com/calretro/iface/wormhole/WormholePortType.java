/*
 * Declares the JAX-WS contract of the wormhole SOAP service: eight operations, each taking one
 * request message and returning its matching response. Because the binding is BARE, the request
 * object is the SOAP body element named by @WebParam, and the returned object is the response body
 * element named by @WebResult. ObjectFactory, pulled in through @XmlSeeAlso, brings the message
 * classes into the JAXB context.
 */
package com.calretro.iface.wormhole;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(name = "WormholePortType", targetNamespace = "http://iface.calretro.com/wormhole/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface WormholePortType {


    // With BARE style the ValidateRequest element is the whole body and maps straight to the
    // parameter, with no wrapper element named after the operation. The part name "parameter" is
    // shared by request and response.
    @WebMethod(operationName = "Validate", action = "http://iface.calretro.com/epws/wormhole/Validate")
    @WebResult(name = "ValidateResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public ValidateResponse validate(
        @WebParam(partName = "parameter", name = "ValidateRequest", targetNamespace = "http://iface.calretro.com/wormhole/")
        ValidateRequest parameter);

    // The action string is sent as the SOAPAction for this operation and uses a different path
    // from the target namespace, so each operation repeats both literally.
    @WebMethod(operationName = "StoreDicomObject", action = "http://iface.calretro.com/epws/wormhole/StoreDicomObject")
    @WebResult(name = "StoreDicomObjectResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public StoreDicomObjectResponse storeDicomObject(
        @WebParam(partName = "parameter", name = "StoreDicomObjectRequest", targetNamespace = "http://iface.calretro.com/wormhole/")
        StoreDicomObjectRequest parameter);

    @WebMethod(operationName = "TransactionTest", action = "http://iface.calretro.com/epws/wormhole/TransactionTest")
    @WebResult(name = "TransactionTestResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public TransactionTestResponse transactionTest(
        @WebParam(partName = "parameter", name = "TransactionTestRequest", targetNamespace = "http://iface.calretro.com/wormhole/")
        TransactionTestRequest parameter);

    @WebMethod(operationName = "RepohandlerCallback", action = "http://iface.calretro.com/epws/wormhole/RepohandlerCallback")
    @WebResult(name = "RepohandlerCallbackResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public RepohandlerCallbackResponse repohandlerCallback(
        @WebParam(partName = "parameter", name = "RepohandlerCallbackRequest", targetNamespace = "http://iface.calretro.com/wormhole/")
        RepohandlerCallbackRequest parameter);

    @WebMethod(operationName = "DeleteStudy", action = "http://iface.calretro.com/epws/wormhole/DeleteStudy")
    @WebResult(name = "DeleteStudyResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public DeleteStudyResponse deleteStudy(
        @WebParam(partName = "parameter", name = "DeleteStudyRequest", targetNamespace = "http://iface.calretro.com/wormhole/")
        DeleteStudyRequest parameter);

    // Names follow one pattern: operation X has elements XRequest and XResponse and the Java
    // method x in lower camel case.
    @WebMethod(operationName = "CleanupObject", action = "http://iface.calretro.com/epws/wormhole/CleanupObject")
    @WebResult(name = "CleanupObjectResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public CleanupObjectResponse cleanupObject(
        @WebParam(partName = "parameter", name = "CleanupObjectRequest", targetNamespace = "http://iface.calretro.com/wormhole/")
        CleanupObjectRequest parameter);

    @WebMethod(operationName = "CleanupStudy", action = "http://iface.calretro.com/epws/wormhole/CleanupStudy")
    @WebResult(name = "CleanupStudyResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public CleanupStudyResponse cleanupStudy(
        @WebParam(partName = "parameter", name = "CleanupStudyRequest", targetNamespace = "http://iface.calretro.com/wormhole/")
        CleanupStudyRequest parameter);

    // ImportStudies carries nested Study entries in its request and ImportResult entries in its
    // response, and ObjectFactory can create both.
    @WebMethod(operationName = "ImportStudies", action = "http://iface.calretro.com/epws/wormhole/ImportStudies")
    @WebResult(name = "ImportStudiesResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public ImportStudiesResponse importStudies(
        @WebParam(partName = "parameter", name = "ImportStudiesRequest", targetNamespace = "http://iface.calretro.com/wormhole/")
        ImportStudiesRequest parameter);
}
