/*
 * Fetches the company list by calling GetCompanyXML with no parameters of its own, so only the
 * common credentials are sent. Each "Company" row under "CompanyInfo" is mapped to a
 * CompanyInfo.Company.
 */
package my.com.quavero.iremitmoneyxpress.android.bll;

import android.content.Context;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.info.CompanyInfo;

public class CompanyBLL {
	private Context _context = null;

	public CompanyBLL(Context context) {

		_context = context;
	}

	public List<CompanyInfo.Company> getCompany() throws Exception {
		CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
		@SuppressWarnings("unchecked")
		List<CompanyInfo.Company> result =
				(List<CompanyInfo.Company>) carserWsServiceHelper.callList("GetCompanyXML",
						null,
						"CompanyInfo",
						"Company",
						CompanyInfo.Company.class);
		return result;
	}
}
