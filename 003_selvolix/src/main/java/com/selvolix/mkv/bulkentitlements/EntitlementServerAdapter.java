/*
 * Watches chain publications to learn a source from chain names made of four dot-separated parts.
 * Once the publish-idle event has arrived for that source and subscribeAll has been called, it
 * subscribes the chains of ES_CHAINS named CURRENCY.chain.source.chain. Each supply update goes
 * through update, where buildChangeOp turns it into a change op submitted to esLib, while add
 * counts the chains received and reports a completed download. Profile names come from the
 * ES_R_PROFILE chain into profileNames. Rules and associations that reference an unknown profile
 * id wait in deferredSupplies until recoverDeferred resubmits them. Unpublishing a matching chain
 * clears the source and flags so the sequence can run again.
 */
package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.ChainSupplyListener;
import com.selvolix.mkv.LogDelegate;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvChain;
import com.selvolix.mkv.MkvGroup;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvRecord;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.MkvUser;
import com.selvolix.mkv.SupplyListener;
import com.selvolix.mkv.Subscribable;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementCacheChangeOp.AssociationChangeOp;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementCacheChangeOp.AssociationType;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementCacheChangeOp.EntityChangeOp;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementCacheChangeOp.EntityType;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementCacheChangeOp.NamespaceChangeOp;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementCacheChangeOp.RuleChangeOp;
import com.selvolix.mkv.bulkentitlements.MkvEntitlementCacheChangeOp.RuleType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.events.MkvPublishListener;
import com.selvolix.utils.PlatformConnection;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Adapter class used to subscribe ES configuration chains, store data as
 * received and submit the resulting change operations to the library.
 */
public class EntitlementServerAdapter implements IMkvESDataAdapter, SupplyListener {

  /**
   * Forms the first component of every chain name looked up in subscribeChains.
   */
  private static final String CURRENCY = "EUR";

  // Immutable state:
  private final Mkv mkv;
  private final LogDelegate log;

  private final BulkEntitlementManager esLib;

  // Mutable state:
  private String source;
  /**
   * Set by onPublishIdle once a source is known and cleared when a matching chain is unpublished.
   * It is also the value that hasPending returns.
   */
  private boolean ready;
  /**
   * subscribeChains runs only when ready and subscribeRequested are both true and subscribed is
   * false. Because onPublishIdle and subscribeAll both call it, whichever of them comes last
   * starts the subscription.
   */
  private boolean subscribeRequested;
  private boolean subscribed;
  /**
   * Holds the string form of each chain reported through add. Being a set, it counts a repeated
   * chain once. It is synchronized because add and the unpublish reset in onPublish both touch it.
   */
  private Set<String> chainStatuses;

  /**
   * Profile id to name, filled only from ES_R_PROFILE supplies. Rule and association supplies read
   * it to resolve profile ids.
   */
  private final Map<Integer, String> profileNames = new HashMap<>();

  /**
   * Rules and associations waiting for a profile name. The copy-on-write set lets recoverDeferred
   * iterate over a snapshot while records are added or removed.
   */
  private final Set<EntitlementRecord> deferredSupplies = new CopyOnWriteArraySet<>();

  /**
   * Creates the adapter
   *
   * @param mkv        mkv instance
   * @param mkvPshLog  log destination
   * @param mkvESLib   lib instance
   */
  public EntitlementServerAdapter(Mkv mkv, LogDelegate mkvPshLog, BulkEntitlementManager mkvESLib) {
    this.mkv = mkv;
    this.log = mkvPshLog;
    this.esLib = mkvESLib;

    ready = false;
    subscribeRequested = false;
    subscribed = false;
    chainStatuses = Collections.synchronizedSet(new HashSet<String>());
  }

  /**
   * Initialize the object by registering a chain publish listener.
   *
   * @param processor unused
   */
  @Override
  public void start(IMkvESDataProcessor processor) {
    mkv.getPublishManager().addPublishListener(new ChainPublishListener());
  }

  /**
   * Request the subscription of the ES configuration chains
   */
  @Override
  public void subscribeAll() {
    // Records the request before trying to subscribe. If the chains are not ready yet, a later
    // onPublishIdle finishes the work.
    log.log(100, "ESLib: Trying subscription of ES Chain, Source: " + source);
    subscribeRequested = true;
    subscribeChains();
  }

  /**
   * Publish listener monitoring the arrival of the ES configuration chains
   */
  private class ChainPublishListener implements MkvPublishListener {

    /**
     * Set by extractSource and read right after by matchesSource, so extractSource must run first
     * for each object.
     */
    String chainName;

    private boolean matchesSource(String tempSource) {
      // Chain names that could not be split carry no source
      if (tempSource == null) {
        return false;
      }
      // With no source fixed yet, any source is accepted; onPublish then adopts the first one that
      // matches.
      if (source != null && !tempSource.equals(source)){
        return false;
      }

      // Only these five chains drive source detection and the service availability notice. Other
      // chains in ES_CHAINS are not checked here.
      return chainName.equals(ES_CHAINS.ES_C_ENTITLED_BFSOURCE.toString())
             || chainName.equals(ES_CHAINS.ES_C_GENAUTHORIZATION.toString())
             || chainName.equals(ES_CHAINS.ES_R_PROFILE.toString())
             || chainName.equals(ES_CHAINS.ES_R_USER_PROFILE.toString())
             || chainName.equals(ES_CHAINS.ES_R_GROUP_PROFILE.toString());
    }

    @Override
    public void onPublish(MkvObject object, boolean start, boolean dwl) {
      if (object.getMkvObjectType() == MkvObjectType.CHAIN) {
        String tempSource = extractSource(object.getName());
        if (matchesSource(tempSource)) {
          if (source == null) {
            source = tempSource;
            log.log(100, "ESLib: Entitlement Server Source: " + source);
          }

          // Reports start as the availability flag, so both publishing and unpublishing a matching
          // chain are passed on.
          esLib.notifyServiceAvailable(start);

          if (!start) {
            // The reset forces detection of a new source, a fresh publish-idle event and a new
            // subscription. subscribeRequested is kept, so a later idle event subscribes again
            // without another subscribeAll call.
            source = null;
            subscribed = false;
            ready = false;
            chainStatuses.clear();
          }
        }
      }
      if (object.getMkvObjectType() == MkvObjectType.RECORD && !start && !dwl) {
        // Service dictionary record unpublished: refresh its namespace
        final String[] parts = object.getName().split("\\.");
        // Only names of four parts are checked. For any other name the table is empty and cannot
        // match.
        final String table = parts.length == 4 ? parts[1] : "";
        if (table.equals(ES_CHAINS.SERVICE_DICTIONARY.name())) {
          final MkvRecord record = ((MkvRecord)object);
          final MkvType type = record.getMkvType();
          final MkvSupply supply = record.getSupply();
          if (null != type && null != supply) {
            try {
              // The first subscribed field of the service dictionary chain is read as the
              // namespace name. A failure to read it is logged and nothing is refreshed.
              final int index = type.getFieldIndex(ES_CHAINS.SERVICE_DICTIONARY.getFieldsToSubscribe()[0]);
              final String namespace = supply.getString(index);
              esLib.refreshNamespace(namespace);
            } catch (Exception e) {
              log.logWithException(100, "ESLib: ERROR processing unpublish for {" + record.getName() + "}", e);
            }
          }
        }
      }
    }

    @Override
    public void onPublishIdle(String component, boolean start) {
      if (start && source != null) {
        ready = true;
        subscribeChains();
      }
    }

    private String extractSource(String objectName) {
      String[] tokens = objectName.split("\\.");
      // For a name such as EUR.X.src.X the source is "src" and the chain name is "X". A name with
      // any other number of parts gives null, which matchesSource rejects.
      if (tokens.length == 4) {
        chainName = tokens[3];
        return tokens[2];
      }
      return null;
    }

    @Override
    public void onSubscribe(MkvObject obj) { }
  }

  /**
   * Subscribe the chains
   */
  private void subscribeChains() {
    // The first loop only checks that the chains exist. The service dictionary chain is optional
    // and just switches esLib's support on or off. Any other missing chain returns early with
    // subscribed still false, so a later call can retry.
    if (ready && subscribeRequested && !subscribed) {
      for (ES_CHAINS chain : ES_CHAINS.values()) {
        // Check if chain exists
          MkvChain mkvChain = mkv.getPublishManager().getMkvChain(CURRENCY + "." + chain + "." + source + "." + chain);
          if (ES_CHAINS.SERVICE_DICTIONARY == chain) {
            esLib.setServiceDictionarySupport(null != mkvChain);
          } else if (mkvChain == null) {
            return;
          }
        }
      // Set before subscribing so that a later call cannot subscribe twice. A chain that fails to
      // subscribe is logged and the remaining chains are still tried.
      subscribed = true;
      log.log(100, "ESLib: Starting subscription of ES Chain, Source: " + source);
      for (ES_CHAINS chain : ES_CHAINS.values()) {
        try {
          MkvChain mkvChain = mkv.getPublishManager().getMkvChain(CURRENCY + "." + chain + "." + source + "." + chain);
          if (null != mkvChain) {
            mkvChain.subscribe(new ChainSupplyListener(mkv, log, "ESLib: ", this, chain));
          }
        } catch (Exception e) {
          log.logWithException(100, "ESLib: Subscription of Entitlement Server chains failed:", e);
        }
      }
    }
  }

  /**
   * @return True once the publish idle event has been received for a known source
   */
  @Override
  public boolean hasPending() {
    return ready;
  }

  /**
   * Notify the library that a download has started
   */
  @Override
  public void flush() {
    esLib.notifyDownloadStarted();
  }

  /**
   * Builds a cache change operation based on the current configuration received from the ES
   *
   * @param chainKind     type of data
   * @param supply        data to be processed
   * @param fieldIndexes  fields indexes of the supply
   * @param op            operation that changed the supply
   */
  @Override
  public void update(Subscribable chainKind, MkvSupply supply,
                     Map<String, Integer> fieldIndexes, ChangeType op) {
    // buildChangeOp returns null for partial, deferred or failed supplies and for chain kinds that
    // only update local state; in those cases nothing is submitted.
    MkvEntitlementCacheChangeOp changeOp =
      buildChangeOp(chainKind, supply, fieldIndexes, op);
    if (changeOp != null) {
      esLib.submitTask(changeOp);
    }
  }

  /**
   * Records that a chain has been received
   *
   * @param chainKind data type
   */
  @Override
  public void add(Subscribable chainKind) {
    chainStatuses.add(chainKind.toString());
    log.log(30, "ESLib: Chain Status change {" + Arrays.toString(chainStatuses.toArray()) +
      "} Progress {" + chainStatuses.size() + "/" + ES_CHAINS.values().length + "} ServiceDictionary {" +
      (esLib.isRunning() ? "ON" : "OFF") + "}");
    // When we have all chains, trigger download completed processing
    if (allChainsReceived()) {
      esLib.notifyDownloadCompleted();
    }
  }

  private boolean allChainsReceived() {
    // When esLib reports running, which the log above shows as ServiceDictionary ON, every chain
    // must be received; otherwise one chain fewer is enough. Only the count is compared, not which
    // chains arrived.
    return esLib.isRunning() ?
      chainStatuses.size() == ES_CHAINS.values().length :
      chainStatuses.size() == ES_CHAINS.values().length - 1;
  }

  private boolean hasAllFields(MkvSupply supply, Map<String, Integer> fieldIndexes, String[] fields) {
    for (String field : fields) {
      // A field missing from fieldIndexes fails the unboxing here. The exception reaches the catch
      // in buildChangeOp, which logs it and returns null.
      if (!supply.isSet(fieldIndexes.get(field))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a cache change operation for the given supply and operation type
   *
   * @param chainKind     type of data
   * @param supply        data to be processed
   * @param fieldIndexes  fields indexes map for the supply
   * @param operationType operation that changed the supply
   * @return a change operation
   */
  private MkvEntitlementCacheChangeOp buildChangeOp(Subscribable chainKind,
                                                    MkvSupply supply, Map<String, Integer> fieldIndexes,
                                                    ChangeType operationType) {
    MkvEntitlementCacheChangeOp ret = null;

    try {
      final String[] fields = chainKind.getFieldsToSubscribe();
      if (chainKind == ES_CHAINS.ES_C_GENAUTHORIZATION) {
        if (!hasAllFields(supply, fieldIndexes, fields)) {
          log.log(30, "ESLib: Ignoring operation on partial supply");
          return null;
        }
        // Handle profile names resolution
        final String profileIds = supply.getString(fieldIndexes.get(fields[7]));
        // This local set shadows the profileNames field, which is read through this.profileNames
        // below. The TreeSet keeps the names sorted.
        final Set<String> profileNames = new TreeSet<>();
        final Set<Integer> missing = new HashSet<>();
        if (!"".equals(profileIds)) {
          final String[] idList = profileIds.split(",");
          for (int i = 0; i < idList.length; i++) {
            String idStr = idList[i].trim();
            int id = Integer.parseInt(idStr);
            String profileName = this.profileNames.get(id);
            if (profileName != null) {
              profileNames.add(profileName);
            } else {
              missing.add(id);
            }
          }
        }
        // Handle deferred supply
        if (missing.size() != 0) {
          // fields[2] is passed before fields[1] to match deferRule's parameter order
          // (userGroupName, then namespace). recoverDeferred can then build the RuleChangeOp with
          // the same argument order as the branch below. No op is returned for a deferred rule.
          deferRule(supply.getInt(fieldIndexes.get(fields[0])),
            supply.getString(fieldIndexes.get(fields[2])),
            supply.getString(fieldIndexes.get(fields[1])),
            supply.getString(fieldIndexes.get(fields[3])),
            supply.getString(fieldIndexes.get(fields[4])),
            supply.getInt(fieldIndexes.get(fields[5])),
            supply.getString(fieldIndexes.get(fields[6])),
            profileNames, missing);
        } else {
          // Standard processing
          ret = new RuleChangeOp(esLib,
            operationType,
            RuleType.fromOrdinal(supply.getInt(fieldIndexes.get(fields[0]))),
            supply.getString(fieldIndexes.get(fields[1])),
            supply.getString(fieldIndexes.get(fields[2])),
            supply.getString(fieldIndexes.get(fields[3])),
            supply.getString(fieldIndexes.get(fields[4])),
            supply.getInt(fieldIndexes.get(fields[5])),
            supply.getString(fieldIndexes.get(fields[6])),
            profileNames);
        }
      } else if (chainKind == ES_CHAINS.ES_C_ENTITLED_BFSOURCE) {
        final MkvNamespace namespace = new MkvNamespace(
          supply.getString(fieldIndexes.get(fields[0])),
          supply.getInt(fieldIndexes.get(fields[1])) != 0,
          false,
          supply.getInt(fieldIndexes.get(fields[2])) != 0,
          supply.getString(fieldIndexes.get(fields[3]))
        );
        ret = new NamespaceChangeOp(esLib, operationType, namespace);
        // Without a Service Dictionary the namespace status follows this chain
        if (!esLib.isRunning()) {
          final boolean isUnpublish = ChangeType.REMOVE == operationType;
          esLib.onNamespaceStatusChanged(namespace.getName(), !isUnpublish, false);
        }
      } else if (chainKind == ES_CHAINS.ES_R_USER_GROUP) {
        int userID = supply.getInt(fieldIndexes.get(fields[0]));
        int groupID = supply.getInt(fieldIndexes.get(fields[1]));
        final MkvUser user = mkv.getPlatform().getUser(userID);
        final MkvGroup group = mkv.getPlatform().getGroup(groupID);
        // Unresolved ids throw. The catch below logs the error and no op is returned, so the
        // association is not deferred either.
        if (user == null) {
          throw new Exception("Can't resolve user name for id: " + userID);
        }
        if (group == null) {
          throw new Exception("Can't resolve group name for id: " + groupID);
        }
        ret = new AssociationChangeOp(esLib, operationType, AssociationType.USERGROUP,
          user.getName(), group.getName());
      } else if (chainKind == ES_CHAINS.ES_R_USER_PROFILE) {
        int userID = supply.getInt(fieldIndexes.get(fields[0]));
        String profileName = profileNames.get(supply.getInt(fieldIndexes.get(fields[1])));
        MkvUser user = esLib.mkv.getPlatform().getUser(userID);
        // Resolve profile and user names
        if (user != null) {
          if (profileName != null) {
            ret = new AssociationChangeOp(esLib, operationType, AssociationType.USERPROFILE,
              esLib.mkv.getPlatform().getUser(userID).getName(), profileName);
          } else {
            deferAssociation(mkv.getPlatform().getUser(userID).getName(),
              supply.getInt(fieldIndexes.get(fields[1])), AssociationType.USERPROFILE);
          }
        } else {
          log.log(30, "ESLib: Can't resolve user name for id: " + userID);
        }
      } else if (chainKind == ES_CHAINS.ES_R_GROUP_PROFILE) {
        int groupID = supply.getInt(fieldIndexes.get(fields[0]));
        String profileName = profileNames.get(supply.getInt(fieldIndexes.get(fields[1])));
        final MkvGroup group = esLib.mkv.getPlatform().getGroup(groupID);
        // Resolve profile and group names
        if (group != null) {
          if (profileName != null) {
            ret = new AssociationChangeOp(esLib, operationType, AssociationType.GROUPPROFILE,
              group.getName(), profileName);
          } else {
            deferAssociation(group.getName(), supply.getInt(fieldIndexes.get(fields[1])), AssociationType.GROUPPROFILE);
          }
        } else {
          log.log(30, "ESLib: Can't resolve group name for id: " + groupID);
        }
      } else if (chainKind == ES_CHAINS.ES_R_PROFILE) {
        String profileName = supply.getString(fieldIndexes.get(fields[0]));
        int profileID = supply.getInt(fieldIndexes.get(fields[1]));
        // Store profile names
        profileNames.put(profileID, profileName);

        // Handle deferred supplies that may have been waiting for this profile
        recoverDeferred(profileID, profileName);
        // Notify if profile was removed
        if (operationType == ChangeType.REMOVE) {
          ret = new EntityChangeOp(esLib, EntityType.PROFILE, profileName);
        }
      } else if (chainKind == ES_CHAINS.SERVICE_DICTIONARY) {
        final String namespace = supply.getString(fieldIndexes.get(fields[0]));
        final int active = supply.getInt(fieldIndexes.get(fields[2]));
        final boolean isUnpublish = ChangeType.REMOVE == operationType;
        // fields[0] is the namespace and fields[2] the active flag, where any nonzero value means
        // active. REMOVE is passed on as an unpublish.
        esLib.onNamespaceStatusChanged(namespace, 0 != active, isUnpublish);
      }
    } catch (Exception e) {
      log.logWithException(100, "ESLib: Exception in processing Entitlement configuration: " + e, e);
    }

    return ret;
  }

  private void deferAssociation(String entity, int profileID, AssociationType associationType) {
    log.log(100, "ESLib: Missing profile for id " + profileID + ". Deferred data: <" +
      "entity=" + entity +
      ", profileID=" + profileID +
      ", associationType=" + associationType + ">");
    // Only the entity name, the profile id and the association type are kept. recoverDeferred
    // resubmits the association as ADD whatever the original operation was.
    deferredSupplies.add(new EntitlementRecord(entity, profileID, associationType));
  }

  private void deferRule(int userGroup, String userGroupName,
                         String namespace, String resource, String feature, int permission,
                         String id, Set<String> profileNames, Set<Integer> missing) {
    log.log(100, "ESLib: Missing profiles for ruleId " + id + ". Deferred data: <" +
      "userGroup=" + userGroup +
      ", userGroupName=" + userGroupName +
      ", namespace=" + namespace +
      ", resource=" + resource +
      ", feature=" + feature +
      ", permission=" + permission +
      ", id=" + id + ", " +
      " matchedProfileNames=" + PlatformConnection.format(profileNames) +
      ", missingProfileIds=" + PlatformConnection.format(missing) + ">");
    // Keeps the names already resolved together with the missing ids. recoverDeferred resubmits
    // the rule as ADD once markProfileFound reports success.
    deferredSupplies.add(new EntitlementRecord(
      userGroup, userGroupName, namespace, resource, feature, permission, id,
      profileNames, missing));
  }

  private void recoverDeferred(int profileID, String profileName) {
    // Schedule for removal when done
    Set<EntitlementRecord> toDelete = new HashSet<>();
    // Iterates over a snapshot of the set, so records deferred during this loop wait for a later
    // profile.
    for (EntitlementRecord deferredSupply : deferredSupplies) {
      if (deferredSupply.getKind() == EntitlementRecord.RecordKind.ASSOCIATION &&
        deferredSupply.getProfileId() == profileID) {
          log.log(100, "ESLib: Recovering previously deferred supply " +
            "for profile id " + profileID + ". Deferred data: <" +
            "entity=" + deferredSupply.getEntity() +
            ", profileID=" + profileID +
            ", associationType=" + deferredSupply.getAssociationType() + ">");
          AssociationChangeOp changeOp = new AssociationChangeOp(esLib,
            ChangeType.ADD, deferredSupply.getAssociationType(), deferredSupply.getEntity(),
            profileName);
          esLib.submitTask(changeOp);
          // Record already processed
          toDelete.add(deferredSupply);
      } else if (deferredSupply.getKind() == EntitlementRecord.RecordKind.RULE) {
        // Only when markProfileFound returns true is the rule submitted with getProfileNames and
        // removed. Otherwise it stays deferred for later profiles.
        if (deferredSupply.markProfileFound(profileID, profileName)) {
          log.log(100, "ESLib: " + "Recovering previously deferred rule. " +
            "Deferred data: <" +
            "userGroup=" + deferredSupply.getUserGroup() +
            ", userGroupName=" + deferredSupply.getUserGroupName() +
            ", namespace=" + deferredSupply.getNamespace() +
            ", resource=" + deferredSupply.getResource() +
            ", feature=" + deferredSupply.getFeature() +
            ", permission=" + deferredSupply.getPermission() +
            ", id=" + deferredSupply.getRuleId() +
            ", profileId=" + profileID + ">");
          RuleChangeOp changeOp = new RuleChangeOp(esLib,
            ChangeType.ADD, RuleType.fromOrdinal(deferredSupply.getUserGroup()),
            deferredSupply.getNamespace(),
            deferredSupply.getUserGroupName(), deferredSupply.getResource(),
            deferredSupply.getFeature(), deferredSupply.getPermission(),
            deferredSupply.getRuleId(), deferredSupply.getProfileNames());
          esLib.submitTask(changeOp);
          // Record already processed
          toDelete.add(deferredSupply);
        }
      }
    }
    // Removes only the records that were submitted above.
    for (EntitlementRecord deferredSupply : toDelete) {
      deferredSupplies.remove(deferredSupply);
    }
  }

}
