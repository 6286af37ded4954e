package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * This class represents a Mkv feature entitlement request.
 * 
 *           represented by <b>either</b> a string or an instance of class
 *           MkvEntitlements.Query
 * 
 */
@Keep
@KeepPublicClassMemberNames
public final class MkvEntitlementRequest {

	/* package private */
	static final int TYPE_SERVICE = 0; // service
	static final int TYPE_QUERY = 1; // query
	static final int TYPE_RESOURCE = 2; // resource
	static final int TYPE_LIST = 3; // list

	public static final String DEFAULT_SERV_TYPE = "unknown";
	public static final String DEFAULT_SERV_NAME = "unknown";
	public static final String DEFAULT_SERV_CONTAINER = "unknown";
	public static final String DEFAULT_SERV_OBJECT = "unknown";
	public static final String DEFAULT_FEATURE_NAME = "unknown";

	/**
	 * User ID
	 */
	private String user = defaultUser();
	/**
	 * MKV object name in {@link Mkv} object name convention
	 */
	private String objectName;
	/**
	 * Service type *
	 */
	private String serviceType = DEFAULT_SERV_TYPE;
	/**
	 * Service name *
	 */
	private String serviceName = DEFAULT_SERV_NAME;
	/**
	 * Service container *
	 */
	private String serviceContainer = DEFAULT_SERV_CONTAINER;
	/**
	 * Service object *
	 */
	private String serviceObject = DEFAULT_SERV_OBJECT;
	/**
	 * Feature name *
	 */
	private String feature = DEFAULT_FEATURE_NAME;
	/**
	 * Request type (one of TYPE_{SERVICE,QUERY,RESOURCE,LIST}) *
	 */
	private int type = TYPE_SERVICE;
	/**
	 * Entitlement query *
	 */
	private MkvEntitlements.Query query;
	/**
	 * Custom Supply container used to pass arbitrary parameters value to the
	 * Entitlement provider
	 */
	private MkvSupply customParameters;

	/* constructors */

	MkvEntitlementRequest(MkvEntitlementRequest rhs) {
		// Every string field of rhs must be non-null, since new String(null) throws. query and
		// customParameters are shared with rhs, not copied. objectName is not copied, so the new
		// request starts with it null.
		entitlementSource = new String(rhs.entitlementSource);
		user = new String(rhs.user);
		serviceType = new String(rhs.serviceType);
		serviceName = new String(rhs.serviceName);
		serviceContainer = new String(rhs.serviceContainer);
		serviceObject = new String(rhs.serviceObject);
		feature = new String(rhs.feature);
		query = rhs.query;
		type = rhs.type;
		customParameters = rhs.customParameters;
	}

	/**
	 * full service request
	 *
	 * @param usr
	 *            user
	 * @param service
	 *            <b>dot separated</b> service type.service name.service
	 *            container.service object)
	 * @param featureName
	 *            feature name
	 */
	public MkvEntitlementRequest(String usr, String service,
			String featureName) {

		// entitlementSource is final, so every constructor must assign it exactly once.
		entitlementSource = "";

		user = usr;
		// The dot is escaped because split takes a regex. Parts that are missing keep the
		// "unknown" defaults: "fx.px" gives type fx, name px, and container and object stay
		// "unknown". Parts after the fourth are ignored. A null service throws.
		String[] elems = service.split("\\.");
		if (elems.length >= 1) {
			serviceType = elems[0];
		}
		if (elems.length >= 2) {
			serviceName = elems[1];
		}
		if (elems.length >= 3) {
			serviceContainer = elems[2];
		}
		if (elems.length >= 4) {
			serviceObject = elems[3];
		}
		type = TYPE_SERVICE;
		feature = featureName;
		query = null;
		this.customParameters = null;
	}

	/**
	 * resource request
	 *
	 * @param usr
	 *            user
	 * @param namespace
	 *            namespace
	 * @param resource
	 *            resource path
	 * @param featureName
	 *            feature name
	 */
	public MkvEntitlementRequest(String usr, String namespace, String resource,
			String featureName) {

		entitlementSource = "";

		user = usr;
		// Resource requests reuse the service fields: namespace goes in serviceName and the
		// resource path in serviceType. getNamespace and getResourcePath read them back from
		// there.
		serviceName = namespace;
		serviceType = resource;
		type = TYPE_RESOURCE;
		feature = featureName;
		query = null;
		this.customParameters = null;
	}

	/**
	 * list request
	 *
	 * @param usr
	 *            user
	 * @param namespace
	 *            namespace
	 */
	public MkvEntitlementRequest(String usr, String namespace) {

		entitlementSource = "";

		user = usr;
		serviceName = namespace;
		// feature is not set, so a list request keeps "unknown", which toString prints.
		type = TYPE_LIST;
		query = null;
		this.customParameters = null;
	}

	/**
	 * Runs as a field initializer before any constructor body. It falls back to DEFAULT_SERV_TYPE,
	 * which is also "unknown".
	 */
	private static String defaultUser() {
		Mkv mkv = Mkv.getInstance();
		if (null != mkv) {
			MkvProperties props = mkv.getProperties();
			if (null != props) {
				return props.userName;
			}
		}
		return DEFAULT_SERV_TYPE;
	}

	/**
	 * Build the addressing key string
	 *
	 * @return the key
	 */
	String buildKey() {
		// Fields are joined with no separators, and null fields append "null". User "u", service
		// "fx.px.c.o" and feature "f" give "ufxpxcof".
		StringBuilder sb = new StringBuilder();
		sb.append(user).append(serviceType).append(serviceName)
				.append(serviceContainer).append(serviceObject).append(feature);
		return sb.toString();
	}

	/**
	 * Get request type
	 *
	 * @return one of TYPE_{SERVICE,QUERY,RESOURCE,LIST}
	 */
	public int getType() {
		return type;
	}

	/**
	 * set the user id
	 *
	 * @param user
	 *            user id associated with this request
	 */
	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	/**
	 * set the MKV object name
	 *
	 * @param name
	 *            MKV object name in {@link Mkv} object name convention
	 */
	void setObjectName(String name) {
		this.objectName = name;
	}

	String getObjectName() {
		return objectName;
	}

	/**
	 * Set the service type name
	 *
	 * @param type
	 *            service type name
	 */
	public void setServiceType(String type) {
		// The service setters do nothing unless this is a service request. No error is raised.
		if (this.type == TYPE_SERVICE)
			serviceType = type;
	}

	/**
	 * Get the service type name
	 *
	 * @return service type name
	 */
	public String getServiceType() {
		// The service getters return null for any non-service request, even though the fields hold
		// values.
		if (type != TYPE_SERVICE)
			return null;
		return serviceType;
	}

	/**
	 * Set the service name
	 *
	 * @param name
	 *            service name
	 */
	public void setServiceName(String name) {
		if (type == TYPE_SERVICE)
			serviceName = name;
	}

	/**
	 * Get the service name
	 *
	 * @return service name
	 */
	public String getServiceName() {
		if (type != TYPE_SERVICE)
			return null;
		return serviceName;
	}

	/**
	 * Set the service container name
	 *
	 * @param name
	 *            service container name
	 */
	public void setServiceContainer(String name) {
		if (type == TYPE_SERVICE)
			serviceContainer = name;
	}

	/**
	 * get the service container name
	 *
	 * @return service container name
	 */
	public String getServiceContainer() {
		if (type != TYPE_SERVICE)
			return null;
		return serviceContainer;
	}

	/**
	 * set the service object name
	 *
	 * @param name
	 *            service object name
	 */
	public void setServiceObject(String name) {
		if (type == TYPE_SERVICE)
			serviceObject = name;
	}

	/**
	 * get the service object name
	 *
	 * @return serviceObject
	 */
	public String getServiceObject() {
		if (type != TYPE_SERVICE)
			return null;
		return serviceObject;
	}

	/**
	 * set the resource path
	 *
	 * @param name
	 *            resource path
	 */
	public void setResourcePath(String name) {
		if (type == TYPE_RESOURCE)
			serviceType = name;
	}

	/**
	 * get the resource path
	 *
	 * @return resource path
	 */
	public String getResourcePath() {
		if (type != TYPE_RESOURCE)
			return null;
		return serviceType;
	}

	/**
	 * set the namespace (request type == query,resource,list)
	 *
	 * @param namespace
	 */
	public void setNamespace(String namespace) {
		// This applies to every non-service type, including query requests.
		if (type != TYPE_SERVICE)
			serviceName = namespace;
	}

	/**
	 * get the name space
	 *
	 * @return the namespace, or an empty string for service requests
	 */
	public String getNamespace() {
		// Service requests return "" rather than null.
		if (type == TYPE_SERVICE)
			return "";
		return serviceName;
	}

	/**
	 * set the feature name
	 *
	 * @param feature
	 *            feature name
	 */
	public void setFeature(String feature) {
		this.feature = feature;
	}

	/**
	 * get the feature name
	 *
	 * @return feature name
	 */
	public String getFeature() {
		return feature;
	}

	/**
	 * get the entitlement query
	 *
	 * @return MkvEntitlements.Query
	 */
	public MkvEntitlements.Query getQuery() {
		return query;
	}

	public MkvSupply getCustomParameters() {
		return customParameters;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		switch (type) {
		case TYPE_SERVICE:
			sb.append("{").append(user).append(",").append(serviceType)
					.append(".").append(serviceName).append(".")
					.append(serviceContainer).append(".").append(serviceObject)
					.append(",").append(feature).append("}");
			break;
		case TYPE_QUERY:
			// A query request with a null query prints as an empty string. An unknown type does
			// too.
			if (query != null)
				sb.append("{multiple query request}");
			break;
		case TYPE_RESOURCE:
			sb.append("{").append(user).append(",").append("[")
					.append(serviceName).append("]").append(serviceType)
					.append(",").append(feature).append("}");
			break;
		case TYPE_LIST:
			sb.append("{").append("list{").append(user).append(",")
					.append("[").append(serviceName).append("],")
					.append(feature).append("}}");
			break;
		default:
			break;
		}
		return sb.toString();
	}

	/* internal methods - not meant for regular users */

	MkvEntitlementRequest(ServiceKey service, String featureName, String entSource) {

		// user is not set here, so it keeps the defaultUser() value. query and customParameters
		// stay null.
		entitlementSource = entSource;
		feature = featureName;
		serviceType = service.serviceType;
		serviceName = service.serviceName;
		serviceContainer = service.serviceContainer;
		serviceObject = service.serviceObject;
		type = TYPE_SERVICE;
	}

	/**
	 * full query request
	 *
	 * @param query
	 */
	MkvEntitlementRequest(MkvEntitlements.Query query, MkvSupply customParameters) {

		// The service fields keep their "unknown" defaults and user keeps defaultUser().
		entitlementSource = "";

		this.query = query;
		type = TYPE_QUERY;
		this.customParameters = customParameters;
	}

	/*
	 * Service key definition
	 */

	static class ServiceKey {

		/**
		 * Final fields, so a key cannot change after construction. It is only read to fill a
		 * service-type request.
		 */
		final String serviceType;
		final String serviceName;
		final String serviceContainer;
		final String serviceObject;

		ServiceKey(final String serviceType, final String serviceName,
				final String serviceContainer, final String serviceObject) {
			this.serviceType = serviceType;
			this.serviceName = serviceName;
			this.serviceContainer = serviceContainer;
			this.serviceObject = serviceObject;
		}
	}

	/** entitlement source */
	private final String entitlementSource;

	/** get the entitlement source name */
	String getEntitlementSource() {
		return entitlementSource;
	}
}
