package com.selvolix.mkv.bulkentitlements;

import com.selvolix.mkv.SupplyListener;
import com.selvolix.utils.PlatformConnection;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Each operation is one change to the entitlement store; call() applies it and then resets the
 * platform query cache, and always returns null.
 */
abstract public class MkvEntitlementCacheChangeOp implements Callable<Object>
{
    protected final BulkEntitlementManager esLib;
    protected final SupplyListener.ChangeType operationType;

    /**
     * Type of entity
     */
    public enum EntityType
    {
        /** User */
        USER,
        /** Group */
        GROUP,
        /** Profile */
        PROFILE;

        /**
         * Return (a copy of) all supported entity types.
         *
         * @return A copy of the array of all supported EntityTypes.
         */
        @SuppressWarnings("all")
        public static EntityType[] copyValues()
        {
            // The result is a separate array, so a caller may reorder or overwrite it without
            // affecting other callers.
            return values().clone();
        }

        /**
         * Parse a string and return the matching EntityType.
         *
         * @param name The string to parse.
         *
         * @return The EntityType that corresponds to the string parsed.
         */
        public static EntityType parseName(String name)
        {
            // Matching is exact and case-sensitive against the constant names. An unknown name
            // throws IllegalArgumentException and a null name throws NullPointerException.
            return Enum.valueOf(EntityType.class, name);
        }

        /**
         * Get the string corresponding to this EntityType.
         *
         * @return The string representing this EntityType.
         */
        public String toString()
        {
            // Returns the constant name, so parseName(x.toString()) always gives back x.
            return name();
        }
    }

    /**
     * Supported association relationships.
     */
    enum AssociationType
    {
        /** User - Group */
        USERGROUP,
        /** User - Profile */
        USERPROFILE,
        /** Group - Profile */
        GROUPPROFILE;

        /**
         * Return (a copy of) all supported association relationships.
         *
         * @return A copy of the array of all supported AssociationTypes.
         */
        @SuppressWarnings("all")
        public static AssociationType[] copyValues()
        {
            return values().clone();
        }

        /**
         * Parse a string and return the matching AssociationType.
         *
         * @param name The string to parse.
         *
         * @return The AssociationType that corresponds to the string parsed.
         */
        public static AssociationType parseName(String name)
        {
            return Enum.valueOf(AssociationType.class, name);
        }

        /**
         * Get the string corresponding to this AssociationType.
         *
         * @return The string representing this AssociationType.
         */
        public String toString()
        {
            return name();
        }
    }
    
    enum RuleType
    {
    	/** User */
        USERRULE,
        /** Group */
        GROUPRULE,
        /** Profile */
        PROFILERULE;

        /**
         * Return (a copy of) all supported rule types.
         *
         * @return A copy of the array of all supported RuleTypes.
         */
        @SuppressWarnings("all")
        public static RuleType[] copyValues()
        {
            return values().clone();
        }

        /**
         * Parse a string and return the matching RuleType.
         *
         * @param name The string to parse.
         *
         * @return The RuleType that corresponds to the string parsed.
         */
        public static RuleType parseName(String name)
        {
            return Enum.valueOf(RuleType.class, name);
        }

        /**
         * Get the string corresponding to this RuleType.
         *
         * @return The string representing this RuleType.
         */
        public String toString()
        {
            return name();
        }

        /**
         * Linear scan over the three constants: 0 gives USERRULE and 2 gives PROFILERULE. A
         * negative index or one of 3 or more returns null rather than throwing.
         */
        public static RuleType fromOrdinal(int index) {
            RuleType[] types = copyValues();
            for (final RuleType type : types) {
                if (type.ordinal() == index) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Construct a MkvEntitlementCacheChangeOp.
     */
    MkvEntitlementCacheChangeOp(BulkEntitlementManager mkvESLib, SupplyListener.ChangeType op)
    {
        esLib    = mkvESLib;
        operationType = op;
    }

    /**
     * Any exception from awaiting the lock or from apply() is logged at level 100 and not
     * rethrown. This lets call() still reset the query cache after a failed change.
     */
    private void runUnderWriteLock(final MkvEntitlementCacheChangeOp item)
    {
        try
        {
            // Only wait for the write lock when no cache swap is in progress
            if ( !esLib.entitlementStore.isSwapping() )
            {
                // During a cache swap there is no wait here, so changes go straight into the
                // staging maps that the swap will publish.
                esLib.awaitWriteLock();
            }
            
        
            item.apply();
        }
        catch (Exception e)
        {
            esLib.logger.logWithException(100,
                "Exception in MkvEntitlementCacheChangeOp::writeLockBlock:", e);
        }
    }

    /**
     * Applies the operation, then resets the query cache of the platform
     * entitlement manager for the affected namespace, or for all namespaces
     * if the operation has none.
     */
    public Object call() throws Exception
    {
        // The change must be applied before the query cache is reset; otherwise a query arriving
        // between the two could cache the old answer again.
        this.runUnderWriteLock(this);
        String namespace = this.getNamespaceName();
        // A null namespace means the change is not tied to one namespace, so every cached query
        // for this adapter source is dropped.
        esLib.resetQueryCache(esLib.adapterSource, namespace);
        return null;
    }

    /**
     * Display the operation
     */
    public String toString()
    {
        return "OperationType: " + operationType;
    }

    public abstract void apply();

    public abstract String getNamespaceName();

    /**
     * An operation created when a namespace is added/removed.
     */
    static class NamespaceChangeOp extends MkvEntitlementCacheChangeOp
    {
        /**
         * Holds the full namespace description; only its name is used when removing.
         */
        private final MkvNamespace namespace;

        NamespaceChangeOp(BulkEntitlementManager mkvESLib, SupplyListener.ChangeType op, MkvNamespace namespace)
        {
            super(mkvESLib, op);
            this.namespace = namespace;
        }

        /**
         * Apply the namespace change in the internal EntitlementCache and
         * register or deregister the external status record, if any.
         */
        public void apply()
        {
            esLib.logger.log(100,"ESLib: Namespace:  Op {" + this.operationType.toString() +
            "} " + this.namespace);

            String extSource = this.namespace.getExtSource();

            // Every change type other than ADD is handled as a removal.
            if (this.operationType == SupplyListener.ChangeType.ADD)
            {
                esLib.entitlementStore.addNamespace(namespace);

                // A null or empty external source means there is no external status record to
                // register or deregister.
                if (extSource != null && !extSource.equals(""))
                {
                	esLib.mkv.getEntitlementManager().registerExternalStatusRecord(extSource);
                }
            }
            else
            {
                // Removal is by name only; the other fields carried by this operation are ignored.
                esLib.entitlementStore.removeNamespace(this.namespace.getName());

                if (extSource != null && !extSource.equals(""))
                {
                	esLib.mkv.getEntitlementManager().deregisterExternalStatusRecord(extSource);
                }
            }
        }

        /**
         * Get the name of the namespace affected by this operation.
         *
         * @return The namespace name.
         */
        public String getNamespaceName()
        {
            return namespace.getName();
        }

        /**
         * Display the contents of the operation. This will invoke the super class
         * toString method to get basic operation data and then add namespace specific
         * values.
         *
         * @return Operation in textual form.
         */
        public String toString()
        {
            return super.toString() +
                ", MkvEntitlementCacheChangeOpNamespace, Namespace: " + this.namespace;
        }
    }

    /**
     * An operation created when a User to Group, User to Profile or Group to Profile
     * association is added/removed
     */
    static class AssociationChangeOp extends MkvEntitlementCacheChangeOp
    {
        private final AssociationType type;
        private final String entity;
        private final String container;

        AssociationChangeOp(BulkEntitlementManager mkvESLib, SupplyListener.ChangeType op, AssociationType type,
            String entity, String container)
        {
            super(mkvESLib, op);

            this.type = type;
            this.entity = entity;
            this.container = container;
        }

        /**
         * Apply the association change in the internal EntitlementCache.
         */
        public void apply()
        {
            esLib.logger.log(100, "ESLib: Entity Association: Op {" + this.operationType.toString() +
            "} Type {" + this.type.toString() + "} Entity {" + this.entity + "} Container {" +
            this.container + "}");

            // Every change type other than ADD is handled as a removal. The entity is the member
            // and the container is the group or profile it joins.
            if (this.operationType == SupplyListener.ChangeType.ADD)
            {
                switch (this.type)
                {
                    case USERGROUP:
                    {
                    	esLib.entitlementStore.addUserToGroup(this.entity, this.container);

                        break;
                    }

                    case USERPROFILE:
                    {
                    	esLib.entitlementStore.addUserToProfile(this.entity, this.container);

                        break;
                    }

                    case GROUPPROFILE:
                    {
                    	esLib.entitlementStore.addGroupToProfile(this.entity, this.container);

                        break;
                    }

                    // Not reached for the three defined association types; an unmatched type would
                    // change nothing.
                    default:
                    {

                    }
                }
            }
            else
            {
                switch (this.type)
                {
                    case USERGROUP:
                    {
                    	esLib.entitlementStore.removeUserFromGroup(this.entity, this.container);

                        break;
                    }

                    case USERPROFILE:
                    {
                    	esLib.entitlementStore.removeUserFromProfile(this.entity, this.container);

                        break;
                    }

                    case GROUPPROFILE:
                    {
                    	esLib.entitlementStore.removeGroupFromProfile(this.entity, this.container);

                        break;
                    }

                    default:
                    {

                    }
                }
            }
        }

        /**
         * Associations are not bound to a namespace.
         *
         * @return Always null.
         */
        public String getNamespaceName()
        {
        	// Returning null makes call() reset the query cache for all namespaces, since an
        	// association affects every namespace.
        	return null;
        }

        /**
         * Display the contents of the operation. This will invoke the super class
         * toString method to get basic operation data and then add association
         * specific values.
         *
         * @return Operation in textual form.
         */
        public String toString()
        {
            return super.toString() +
                ", MkvEntitlementCacheChangeOpAssociation, Type: " + this.type + ", Entity: " +
                this.entity + ", Container: " + this.container;
        }
    }
    
    /**
     * An operation created when a User, Group or Profile should
     * be removed from the entitlement store
     *
     */
    public static class EntityChangeOp extends MkvEntitlementCacheChangeOp
    {
    	/**
    	 * Always a REMOVE: it clears every association of one user, group or profile. Rules keyed
    	 * by that name are left alone.
    	 */
    	private final EntityType entityType;
    	private final String entityName;
    	
    	public EntityChangeOp(BulkEntitlementManager esLib, EntityType entityType, String entityName)
    	{
    		super(esLib, SupplyListener.ChangeType.REMOVE);
    		
    		this.entityType = entityType;
    		this.entityName = entityName;
    	}

		@Override
		public String getNamespaceName() 
		{
			return null;
		}

		@Override
		public void apply() 
		{
			esLib.logger.log(100,
                    "ESLib: Entity: Op {" + this.operationType.toString() + "} Type {" +
                    this.entityType.toString() + "} Entity {" + this.entityName + "}");
			
			// There is no default branch; each of the three entity types maps to exactly one clear
			// method.
			switch(entityType)
			{
			case USER:
				esLib.getEntitlementStore().clearUser(entityName);
				break;
				
			case GROUP:
				esLib.getEntitlementStore().clearGroup(entityName);
				break;
				
			case PROFILE:
				esLib.getEntitlementStore().clearProfile(entityName);
				break;
			}
		}
    }
    
    //Namespace, EntityName, Resource, Feature, Permission, Id
    static class RuleChangeOp extends MkvEntitlementCacheChangeOp
    {
    	final private RuleType ruleType;
		final private String namespace;
		final private String entityName;
		final private String resource;
		final private String feature;
		final private int    permission;
		final private String ruleId;
		final private Set<String> profileExceptions;
    	
    	RuleChangeOp(BulkEntitlementManager mkvESLib, SupplyListener.ChangeType op, RuleType ruleType,
			String namespace, String entityName, String resource, String feature, int permission, String ruleId,
			Set<String> profileExceptions)
    	{
    		super(mkvESLib, op);
    		
    		this.ruleType  = ruleType;
    		this.namespace = namespace;
    		this.entityName = entityName;
    		this.resource = resource;
    		this.feature = feature;
    		this.permission = permission;
    		this.ruleId = ruleId;
    		this.profileExceptions = profileExceptions;
    	}
    	
    	/**
    	 * Apply the rule change to the internal EntitlementCache.
    	 */
		@Override
		public void apply() 
		{
			// The log line dereferences profileExceptions, so it must be non-null; an empty set is
			// logged as [].
			esLib.logger.log(100,
                    "ESLib: Entitlement Rule: Op {" + this.operationType.toString() + "} Type {" +
                    this.ruleType.toString() + "} Namespace {" + this.namespace + "} EntityName {" +
                    this.entityName + "} Resource {" + this.resource + "} Feature {" + this.feature +
                    "} Permission {" + this.permission + "} RuleId {" + this.ruleId + "} ProfileExceptions {" +
                    Arrays.toString(this.profileExceptions.toArray()) + "}");
			
			if (this.operationType == SupplyListener.ChangeType.ADD)
			{
				switch(this.ruleType)
				{
					case USERRULE:
						esLib.entitlementStore.addUserRule(this.namespace, this.entityName, this.resource, this.feature, this.permission, this.ruleId, this.profileExceptions);
						break;
						
					case GROUPRULE:
						esLib.entitlementStore.addGroupRule(this.namespace, this.entityName, this.resource, this.feature, this.permission, this.ruleId, this.profileExceptions);
						break;
						
					case PROFILERULE:
						// Profile rules take no profile exceptions, so profileExceptions is not
						// passed on for this type.
						esLib.entitlementStore.addProfileRule(this.namespace, this.entityName, this.resource, this.feature, this.permission, this.ruleId);
						break;
				}
			}
			else
			{
				// A removal is keyed only by namespace, entity name, resource and feature.
				// Permission, ruleId and profile exceptions play no part in it.
				switch(this.ruleType)
				{
					case USERRULE:
						esLib.entitlementStore.removeUserRule(this.namespace, this.entityName, this.resource, this.feature);
						break;
						
					case GROUPRULE:
						esLib.entitlementStore.removeGroupRule(this.namespace, this.entityName, this.resource, this.feature);
						break;
						
					case PROFILERULE:
						esLib.entitlementStore.removeProfileRule(this.namespace, this.entityName, this.resource, this.feature);
						break;
				}
			}
		}

		@Override
		public String getNamespaceName() 
		{
			// A rule belongs to one namespace, so call() resets only that namespace's query cache.
			return this.namespace;
		}
		
        /**
        * Display the contents of the operation. This will invoke the super class
        * toString method to get basic operation data and then add rule
        * specific values.
        *
        * @return Operation in textual form.
        */
       public String toString()
       {
           return super.toString() +
               ", MkvEntitlementCacheChangeOpRule, Type: " + this.ruleType + ", Namespace: " +
               this.namespace + ", EntityName: " + this.entityName +
               ", Resource: " + this.resource + ", Feature: " + this.feature +
               ", Permission: " + this.permission + ", RuleId: " + this.ruleId +
               ", ProfileExceptions: " + PlatformConnection.toDisplayString(this.profileExceptions);
       }
		
    }
    
    /**
     * Ends a bulk download: it publishes the staging caches and marks the manager READY. The ADD
     * change type passed to super does not affect apply().
     */
    static class SwapCacheOp extends MkvEntitlementCacheChangeOp
    {
    	
    	SwapCacheOp(BulkEntitlementManager mkvESLib)
    	{
    	    super(mkvESLib, SupplyListener.ChangeType.ADD);
    	}
    	
    	/**
    	 * The swap cache operation: swaps the caches and
    	 * sets BulkEntitlementManager status to READY.
    	 */
		@Override
		public void apply() 
		{
			esLib.logger.log(100, "ESLib: Swap Cache on Ready");
			
			// This parent reset happens before the swap; call() then resets again for all
			// namespaces once apply() returns.
			if ( esLib.mkv != null )
	        {
	            // we need to reset parent entitlement caches
				esLib.resetQueryCache(esLib.adapterSource, null);
	        }
			
			// The swap must come before READY is set, so nothing sees READY while the active maps
			// still hold the previous data.
			esLib.entitlementStore.swapCaches();
			esLib.setStatus(MkvESLibStatus.READY);
		}
		
		@Override
		public String getNamespaceName() 
		{
			return null;
		}

		public String toString()
        {
            return super.toString() + ", MkvEntitlementCacheSwap";
        }

    }
}
