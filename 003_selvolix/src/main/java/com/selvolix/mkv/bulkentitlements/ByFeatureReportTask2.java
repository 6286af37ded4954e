/*
 * Runs one by-feature entitlement report as a Callable, between esLib.beginUpdate() and
 * esLib.completeReport. It reports each target user through the entitlement engine and notifies
 * the query's listener. The target is query.user alone when set, otherwise every platform user.
 * Non-OK results are gathered into one onReportError message, and an exception in the loop also
 * goes to onReportError. onReportCompleted follows completeReport whether or not the loop failed,
 * and listener exceptions are logged rather than rethrown.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.MkvUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ByFeatureReportTask2 implements Callable<Object> {
  protected final BulkEntitlementManager esLib;
  protected final MkvByFeatureReportQuery query;

  ByFeatureReportTask2(BulkEntitlementManager esLib, MkvByFeatureReportQuery query) {
    this.esLib = esLib;
    this.query = query;
  }

  @Override
  public Object call() throws Exception {
    esLib.beginUpdate();

    // Counts users reported so far, so if an exception stops the loop completeReport gets the
    // partial count.
    int numUsers = 0;
    long begin = System.nanoTime();

    try {
      List<String> users = new ArrayList<String>();
      // Keyed by user name in a HashMap, so the error message may list users in a different order
      // than they were reported.
      Map<String, MkvEntitlementEngine.MkvByFeatureReportResult> errors =
          new HashMap<String, MkvEntitlementEngine.MkvByFeatureReportResult>();

      if (query.user != null) {
        users.add(query.user);
      } else {
        /* Compute the list of all users known by the platform */
        Collection<MkvUser> platUsers = esLib.mkv.getPlatform().getUsers();
        for (MkvUser user : platUsers) {
          users.add(user.getName());
        }
      }

      for (String userName : users) {
        MkvEntitlementEngine.MkvByFeatureReportResult result = esLib.entitlementEngine.report(
            query.namespace, userName, query.feature, query.qos, query.namespaceCache);
        esLib.logger.log(10, "ESLib: ByFeatureReport Completed. " + query
            + " UserName: {" + userName + "} Result: {" + result.name() + "}");
        numUsers++;

        if (result != MkvEntitlementEngine.MkvByFeatureReportResult.OK) {
          errors.put(userName, result);
        }
      }

      if (errors.size() != 0) {
        String errorString = "";
        for (Map.Entry<String, MkvEntitlementEngine.MkvByFeatureReportResult> errorEntry : errors
            .entrySet()) {
          errorString +=
              " User {" + errorEntry.getKey() + "} Failed with Error {"
                  + errorEntry.getValue().name() + "}\n";
        }
        // Caught here so a failing listener is logged on its own and does not reach the outer
        // catch, which would call onReportError a second time.
        try {
          ByFeatureReportTask2.this.query.listener.onReportError(
              ByFeatureReportTask2.this.query.namespaceCache, "Errors during ByFeatureReport:\n"
                  + errorString);
        } catch (final Throwable t) {
          esLib.logger
              .logWithThrowable(
                  100,
                  "ESLib: Exception in user-level implementation of IMkvByFeatureEntitlementReportListener::onReportError:",
                  t);
        }
      }
    } catch (Exception e) {
      esLib.logger.logWithThrowable(100, "Exception in MkvByFeatureReportTask::call: ", e);

      try {
        query.listener
            .onReportError(query.namespaceCache, "Exception during ByFeatureReport: " + e);
      } catch (final Throwable t) {
        esLib.logger
            .logWithThrowable(
                100,
                "ESLib: Exception in user-level implementation of IMkvByFeatureEntitlementReportListener::onReportError:",
                t);
      }
    }

    long end = System.nanoTime();

    // Duration is in nanoseconds, e.g. begin 1,000 and end 5,000 passes 4,000.
    esLib.completeReport(numUsers, end - begin);

    try {
      query.listener.onReportCompleted(query.namespaceCache);
    } catch (final Throwable t) {
      esLib.logger
          .logWithThrowable(
              100,
              "ESLib: Exception in user-level implementation of IMkvByFeatureEntitlementReportListener::onReportCompleted:",
              t);
    }

    // Always null; the report outcome reaches callers only through the listener.
    return null;
  }
}
