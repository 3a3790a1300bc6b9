/*
 * Sends one SOAP operation over HTTP with ksoap2 and returns its string result. performTransaction
 * wraps its arguments in a SoapCall whose createRequest builds the envelope. execute then creates
 * a transport, sends the envelope, and turns a SOAP fault body into a plain Exception. Otherwise
 * it hands the response body to the call's parseResult. Each call builds a fresh envelope and a
 * fresh transport from the stored URL.
 */
package co.evmetec.sdk.creditguard;

import java.io.IOException;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

public class CreditGuardService {

    /**
     * Timeout in milliseconds given to each HttpTransportSE; 60000 is one minute.
     */
    private int timeoutMs = 60000;

    private String url;
    private List<HeaderProperty> headers;
    /**
     * Only the URL is kept, and a new transport is created from it for each request.
     */
    public CreditGuardService(CallContext ctx, String url) {

        this.url = url;
    }

    private CreditGuardEnvelope createEnvelope() {
        return new CreditGuardEnvelope();
    }



    /**
     * Only the fault string is carried into the exception; the fault code and detail are dropped.
     */
    private Exception toException(SoapFault fault, CreditGuardEnvelope envelope) {
        return new Exception(fault.faultstring);
    }

    /**
     * The request must be built and sent before bodyIn is read, since the transport fills bodyIn
     * from the response. The fault check comes first because SoapFault is not a SoapObject, so the
     * cast below would throw on it.
     */
    private Object execute(SoapCall call, String actionName) throws Exception {
        Transport httpTransport = createTransport();
        CreditGuardEnvelope envelope = call.createRequest();
        callTransport(actionName, envelope, httpTransport);


        if (envelope.bodyIn instanceof SoapFault) {
            throw toException((SoapFault) envelope.bodyIn, envelope);
        }
        Object result = call.parseResult(envelope, (SoapObject) envelope.bodyIn);

        return result;
    }

    private void callTransport(String actionName, CreditGuardEnvelope envelope, Transport httpTranspor) throws IOException, XmlPullParserException {
        httpTranspor.call(actionName, envelope, headers);
    }

    private Transport createTransport() {
        return new HttpTransportSE(url, timeoutMs);
    }

    /**
     * perform a transaction in CreditGuardService
     * @param user service user
     * @param password service password
     * @param int_in request XML
     * @return the service response, or null if it holds no primitive result
     * @throws Exception on a SOAP fault or transport error
     */
    public String performTransaction(final String user, final String password, final String int_in) throws Exception {
        // The response property is looked up as this name plus Return, that is
        // ashraitTransactionReturn.
        final String methodName = "ashraitTransaction";
        final String serviceNameSpace = "http://xpo.xor.com";
        // The trailing empty string is the SOAP action passed to the transport.
        return (String) execute(new SoapCall() {
            @Override
            public Object parseResult(CreditGuardEnvelope envelope, SoapObject resultSoapObj) {
                Object prop = resultSoapObj.getProperty(methodName + "Return");
                // Returns null when the property is absent or is anything other than exactly a
                // SoapPrimitive, such as a nested SoapObject. Because the class check is exact, a
                // subclass of SoapPrimitive also yields null.
                if(prop == null || !prop.getClass().equals(SoapPrimitive.class)) {
                    return null;
                }
                String response = ((SoapPrimitive) resultSoapObj.getProperty(methodName + "Return")).toString();

                return response;

            }

            @Override
            public CreditGuardEnvelope createRequest() {
                CreditGuardEnvelope envelope = createEnvelope();
                // The operation element takes the method name in the service namespace. Each
                // parameter below is a string child in the same namespace, serialized in the order
                // added: user, password, int_in.
                SoapObject callActionObj = new SoapObject(serviceNameSpace, methodName);
                envelope.setOutputSoapObject(callActionObj);


                PropertyInfo userP = new PropertyInfo();
                userP.namespace = serviceNameSpace;
                userP.name = "user";
                userP.type = PropertyInfo.STRING_CLASS;
                userP.setValue(user);
                callActionObj.addProperty(userP);


                PropertyInfo passwordP = new PropertyInfo();
                passwordP.namespace = serviceNameSpace;
                passwordP.name = "password";
                passwordP.type = PropertyInfo.STRING_CLASS;
                passwordP.setValue(password);
                callActionObj.addProperty(passwordP);


                PropertyInfo int_inP = new PropertyInfo();
                int_inP.namespace = serviceNameSpace;
                int_inP.name = "int_in";
                int_inP.type  = PropertyInfo.STRING_CLASS;
                int_inP.setValue(int_in);
                callActionObj.addProperty(int_inP);

                return envelope;
            }
        }, "");
    }

    /**
     * Pairs request construction with result parsing so execute can run any operation:
     * createRequest is called first, and parseResult only after a non-fault response.
     */
    interface SoapCall {
        CreditGuardEnvelope createRequest();
        Object parseResult(CreditGuardEnvelope envelope, SoapObject resultSoapObj);
    }


}
