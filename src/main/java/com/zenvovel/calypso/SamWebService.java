/*
 * Calls SOAP operations on a remote service through ksoap2. Each public method packs its arguments
 * as named, typed properties of a SoapObject and hands it to callSoap. callSoap runs executeSoap
 * and turns any exception into a SoapResult instead of throwing. executeSoap posts to the host
 * held in a static field, set by the most recent constructor call and shared by every instance.
 * Callers check success first: response is set only on success, and error only on failure.
 */
package com.zenvovel.calypso;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("UseValueOf")
public class SamWebService {
    /**
     * Namespace of every request element, and prefix of the SOAPAction, which becomes this
     * namespace plus the operation name.
     */
    private static String namespace = "http://tempuri.org/";
    /**
     * Static, so creating a new instance also redirects calls made through every existing
     * instance.
     */
    private static String host;
    private static String endpointUrl = "http://" + LoyaltyApplication.serverAddress + ":3322/RemoteSam.asmx";

    SamWebService(String internalHost) { host = internalHost; }

    /**
     * Outcome of one call: success is true only if executeSoap returned, in which case response
     * holds its text and error stays null.
     */
    public class SoapResult {
        public boolean success;
        public Exception error;
        public String response;
    }
    /**
     * Catches every exception, so no failure is ever thrown to callers. The order of the catch
     * blocks only decides which label is logged.
     */
    private SoapResult callSoap(SoapObject request, String methodName) {
        SoapResult result = new SoapResult();
        result.success = false;
        String response;
        try {
            response = SamWebService.executeSoap(request, methodName);
            result.success = true;
            result.response = response;
        } catch (HttpResponseException e) {
            logFailure("HttpResponseException", result, e);
        } catch (SoapFault e) {
            logFailure("SoapFault", result, e);
        } catch (IOException e) {
            logFailure("IOException", result, e);
        } catch (XmlPullParserException e) {
            logFailure("XmlPullParserException", result, e);
        } catch (Exception e) {
            logFailure("XmlPullParserException", result, e);
        }

        return result;
    }

    private void logFailure(String errorType, SoapResult errorObject, Exception e) {
        errorObject.error = e;
        Log.e("SAM ws", "web service failure " + errorType + " " + e.getMessage());
    }

    /**
     * Builds a SOAP 1.1 envelope with the ksoap2 .NET flag on and explicit type attributes, posts
     * it, and returns the response as a string. No scheme is added to host, so it must already
     * carry one for the URL to be valid. A response that is not a primitive fails the cast, which
     * callSoap catches.
     */
    private static String executeSoap(SoapObject requestObject, String soapAction) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = false;
        envelope.setOutputSoapObject(requestObject);
        String samEndpointUrl;
        samEndpointUrl = host + ":3322/RemoteSam.asmx";
        HttpTransportSE androidHttpTransport = new HttpTransportSE(samEndpointUrl);

        Log.i("SAM ws", "androidHttpTransport");

        androidHttpTransport.call(namespace + soapAction, envelope);
        Log.i("SAM ws", "SoapPrimitive response");

        SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
        return response.toString();
    }

    /**
     * Opens a transaction. Each argument becomes a child element with the name set below, and the
     * class passed to setType decides its declared SOAP type.
     */
    public SoapResult openTransaction(int stepNo, int transCode, String token,
                                      int operatorId, long smartCardNumber, String cardDumpData, String server) {

        SoapObject request = new SoapObject(namespace, "OpenTransactionEvmetec");
        PropertyInfo stepNoPi = new PropertyInfo();
        stepNoPi.setName("StepNo");
        stepNoPi.setValue(stepNo);
        stepNoPi.setType(Integer.class);
        request.addProperty(stepNoPi);

        PropertyInfo transCodePi = new PropertyInfo();
        transCodePi.setName("TransCode");
        transCodePi.setValue(transCode);
        transCodePi.setType(Integer.class);
        request.addProperty(transCodePi);

        PropertyInfo tokenPi = new PropertyInfo();
        tokenPi.setName("token");
        tokenPi.setValue(token);
        tokenPi.setType(String.class);
        request.addProperty(tokenPi);

        PropertyInfo operatorIdPi = new PropertyInfo();
        operatorIdPi.setName("operatorId");
        operatorIdPi.setValue(31);
        operatorIdPi.setType(Integer.class);
        request.addProperty(operatorIdPi);


        PropertyInfo serverPi = new PropertyInfo();
        serverPi.setName("server");
        serverPi.setValue(server);
        serverPi.setType(String.class);
        request.addProperty(serverPi);

        PropertyInfo NumeroCartePi = new PropertyInfo();
        NumeroCartePi.setName("smartCardNumber");
        NumeroCartePi.setValue(smartCardNumber);
        NumeroCartePi.setType(Long.class);
        request.addProperty(NumeroCartePi);

        PropertyInfo strIdendificationDatasPi = new PropertyInfo();
        strIdendificationDatasPi.setName("cardDumpData");
        strIdendificationDatasPi.setValue(cardDumpData);
        strIdendificationDatasPi.setType(String.class);
        request.addProperty(strIdendificationDatasPi);

        return this.callSoap(request, "OpenTransactionEvmetec");
    }

    /**
     * Sends one transaction step. renewalRequest and its length go as inApduPtr and inApduLength,
     * and cardDumpData is sent under the name FDate; these are the same names XmlRowParser reads
     * as ROW attributes.
     */
    public SoapResult runTransaction(int stepNo, String renewalRequest, int renewalRequestLength, String cardDumpData, long smartCardNumber) {
        SoapObject request = new SoapObject(namespace, "RunTransaction");
        PropertyInfo stepNoPi = new PropertyInfo();
        stepNoPi.setName("StepNo");
        stepNoPi.setValue(stepNo);
        stepNoPi.setType(Integer.class);
        request.addProperty(stepNoPi);

        PropertyInfo responseLengthPi = new PropertyInfo();
        responseLengthPi.setName("inApduLength");
        responseLengthPi.setValue(renewalRequestLength);
        responseLengthPi.setType(Integer.class);
        request.addProperty(responseLengthPi);

        PropertyInfo requestResponsePi = new PropertyInfo();
        requestResponsePi.setName("inApduPtr");
        requestResponsePi.setValue(renewalRequest);
        requestResponsePi.setType(String.class);
        request.addProperty(requestResponsePi);

        PropertyInfo dumpDataPi = new PropertyInfo();
        dumpDataPi.setName("FDate");
        dumpDataPi.setValue(cardDumpData);
        dumpDataPi.setType(String.class);
        request.addProperty(dumpDataPi);

        PropertyInfo cardNumberPi = new PropertyInfo();
        cardNumberPi.setName("smartCardNumber");
        cardNumberPi.setValue(smartCardNumber);
        cardNumberPi.setType(Long.class);
        request.addProperty(cardNumberPi);

        return this.callSoap(request, "RunTransaction");
    }
}
