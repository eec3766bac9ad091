/*
 * Calls a SOAP web service's query operation and maps the reply to book records. Login builds a
 * SOAP 1.2 request with .NET-style encoding and sends it over HTTP; when a response comes back it
 * calls WSHelper.Tolocal and takes the first BookMould of the list. Failures are caught, and their
 * message is kept in a local Message with what set to -1.
 */
package com.garratec.abctest.WebService;

import android.os.Message;

import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Conection {
	  public void Login(final String name, final String psw) {
	    Message msg = new Message();
	    try {
	            String NameSpace = "http://tempuri.org/";
			String MethodName = "query";
			String url = "http://10.0.3.2/WebService/WebService1.asmx";
			String SoapAction = NameSpace + MethodName;
			SoapObject soapRequest;

	      soapRequest = new SoapObject(NameSpace, MethodName);

			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);

			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(soapRequest);

			HttpTransportSE transport = new HttpTransportSE(url);

				transport.call(SoapAction, soapEnvelope);
				if (soapEnvelope.getResponse() != null) {
					SoapObject responseSO = (SoapObject) soapEnvelope.getResponse();
					WSHelper h = new WSHelper();
					List<BookMould> mould = h.Tolocal("responseSO");
					// An empty list makes get(0) throw, and the catch below records that like any
					// other error.
					BookMould t = mould.get(0);
				}
      } catch (Exception ex) {
        msg.obj = ex.getMessage();
        msg.what = -1;
      }
  }
}
