/*
 * Holds one entitlement request, a TS value and exactly one of three listener kinds. The
 * constructor is chosen by the listener's static type; it sets that listener field and leaves the
 * other two null, so a consumer can tell the kind by which listener field is non-null.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvEntitlementListEvalListener;
import com.selvolix.mkv.events.MkvEntitlementRequestEvalListener;
import com.selvolix.mkv.events.MkvEntitlementsQueryExecuteListener;

class QueueItem {
   /**
    * Set from the caller's long argument and never changed.
    */
   final long TS;
   final MkvEntitlementRequest request;
   final MkvEntitlementRequestEvalListener lner;
   final MkvEntitlementsQueryExecuteListener qlner;
   final MkvEntitlementListEvalListener llner;

   QueueItem(MkvEntitlementRequest request, MkvEntitlementRequestEvalListener lner, long TS) {
      this.request = request;
      this.lner = lner;
      this.qlner = null;
      this.llner = null;
      this.TS = TS;
   }

   QueueItem(MkvEntitlementRequest request, MkvEntitlementsQueryExecuteListener qlner, long TS) {
      this.request = request;
      this.lner = null;
      this.qlner = qlner;
      this.llner = null;
      this.TS = TS;
   }

   QueueItem(MkvEntitlementRequest request, MkvEntitlementListEvalListener llner, long TS) {
      this.request = request;
      this.lner = null;
      this.qlner = null;
      this.llner = llner;
      this.TS = TS;
   }
}
