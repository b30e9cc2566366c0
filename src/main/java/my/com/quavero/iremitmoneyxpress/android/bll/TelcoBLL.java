/*
 * Requests lists of telcos, services and bill-payment charges through CarserWsServiceHelper. Each
 * method builds a new helper and an ordered parameter map and names a remote method. It passes an
 * info class name, a table name and a row class to callList, and returns the list typed to that
 * row class.
 */
package my.com.quavero.iremitmoneyxpress.android.bll;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.info.BillPaymentChargeInfo;
import my.com.quavero.iremitmoneyxpress.android.info.TelcoCommInfo;

public class TelcoBLL {

    private Context _context = null;

    public TelcoBLL (Context context) {
        _context = context;
    }

    /**
     * getAllTelco and getAllService send identical parameters and differ only in the remote method
     * name, so a parameter change made in one is not applied to the other.
     */
    public List<TelcoCommInfo.TelcoComm> getAllTelco(String userId) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();

        // The business type is fixed here rather than taken from the caller or from Prefs.
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);

        List<TelcoCommInfo.TelcoComm> result = carserWsServiceHelper.callList("GetAllTelco", methodParams, "TelcoCommInfo", "TelcoComm", TelcoCommInfo.TelcoComm.class);

        return result;
    }

    public List<TelcoCommInfo.TelcoComm> getAllService(String userId) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();

        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);

        List<TelcoCommInfo.TelcoComm> result = carserWsServiceHelper.callList("GetAllService", methodParams, "TelcoCommInfo", "TelcoComm", TelcoCommInfo.TelcoComm.class);

        return result;
    }

    /**
     * Sends only the service argument, under the key service, and the rows come back as
     * BillPaymentCharge objects.
     */
    public List<BillPaymentChargeInfo.BillPaymentCharge> getBillPaymentChargeByTelco(String service) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();

        methodParams.put("service", service);

        List<BillPaymentChargeInfo.BillPaymentCharge> result = carserWsServiceHelper.callList("GetBillPaymentChargeByServiceXML", methodParams, "BillPaymentChargeInfo", "BillPaymentCharge", BillPaymentChargeInfo.BillPaymentCharge.class);

        return result;
    }

}
