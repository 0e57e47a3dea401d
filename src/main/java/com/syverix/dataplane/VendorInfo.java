/*
 * Exposes one default ReportVendor, built once from fixed identifier, name, contact and support
 * strings.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportVendor;

public class VendorInfo
{
   public static final ReportVendor defaultVendor = new ReportVendor(
      "com.syverix",
      "Example Vendor",
      "Example Vendor, Inc., Springfield",
      "",
      "http://www.vendor.example",
      "(+1) 555-0100",
      "support@vendor.example",
      "http://www.vendor.example/support"
   );
}
