package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Request of authorization to apply on a mkv object.<br>
 * Contains the identity of the object and the identity of the user for which the authorization 
 * will be requested. The API allows to specify many parameters for the authorization request, depending 
 * on the nature of the object.
 *  
 * @see MkvEntitlements
 */
@Keep
@KeepPublicClassMemberNames
public final class MkvEntitlementRequest
{
  /**
   * These are instance fields, not static. Any part left unset reads as "unknown".
   */
  final String DEFAULT_SERV_TYPE = "unknown";
  final String DEFAULT_SERV_NAME = "unknown";
  final String DEFAULT_SERV_CONTAINER = "unknown";
  final String DEFAULT_SERV_OBJECT = "unknown";
  final String DEFAULT_FEATURE_NAME = "unknown";


  /**
   * reqType decides which accessors take effect: setters for another type are ignored, and getters
   * return null.
   */
  final static int REQUEST_FOR_DATAENT = 0;
  final static int REQUEST_FOR_QUERY = 1;
  final static int REQUEST_FOR_GENERICS = 2;
  final static int REQUEST_FOR_LIST = 3;
  
  private final String dataEntitlementServiceSource;
  /**
   * Runs before every constructor body. The public constructors overwrite it. The Service and
   * query constructors keep the configured user, or "unknown" when there is no Mkv instance or no
   * properties.
   */
  private String user = _getUser();
  private String serviceType = DEFAULT_SERV_TYPE;
  private String serviceName = DEFAULT_SERV_NAME;
  private String serviceContainer = DEFAULT_SERV_CONTAINER;
  private String serviceObject = DEFAULT_SERV_OBJECT;
  private String feature = DEFAULT_FEATURE_NAME;
  private int reqType = REQUEST_FOR_DATAENT;
  private MkvEntitlements.Query query = null;
  private MkvSupply customParameters = null;
  
  /**
   * Every string field must be non-null, since new String throws on null. query and
   * customParameters are shared with rhs, not copied.
   */
  MkvEntitlementRequest(MkvEntitlementRequest rhs)
  {
     this.dataEntitlementServiceSource = new String(rhs.dataEntitlementServiceSource);
     this.user = new String(rhs.user);
     this.serviceType = new String(rhs.serviceType);
     this.serviceName = new String(rhs.serviceName);
     this.serviceContainer = new String(rhs.serviceContainer);
     this.serviceObject = new String(rhs.serviceObject);
     this.feature = new String(rhs.feature);
     this.query = rhs.query;
     this.reqType = rhs.reqType;
     this.customParameters =rhs.customParameters;
  }
  /**
   * Request an authorization for the specified service and feature.
   * The service is split on dots into service type, service name,
   * service container and service object, in this order.
   * 
   * @see MkvEntitlements
   * @param user Name of user
   * @param service Service to use 
   * @param feature Name of the feature
   */
  public MkvEntitlementRequest(String user, String service, String feature){
    
    // Public constructors have no entitlement service source and use the empty string.
    this.dataEntitlementServiceSource = "";
    this.user = user;
    // split drops trailing empty strings, so "a.b." gives two parts. For example, "a.b" sets type
    // a and name b and leaves container and object as "unknown". Parts past the fourth are
    // ignored.
    String[] elems = service.split("\\.");
    if (elems.length>=1)
      serviceType = elems[0];

    if (elems.length>=2)
      serviceName = elems[1];

    if (elems.length>=3) 
      serviceContainer = elems[2];

    if (elems.length>=4) 
      serviceObject = elems[3];

    reqType = REQUEST_FOR_DATAENT;
    this.feature = feature;
    query = null; 
    customParameters = null; 
  }

  /**
   * Request an authorization for the specified resource and namespace for the specified feature
   *
   *
   * @param user Name of user
   * @param namespace Namespace 
   * @param resource Resource path
   * @param feature Name of the feature
   *
   */
  public MkvEntitlementRequest(String user, String namespace, String resource, String feature)
  {
     this.dataEntitlementServiceSource = "";
     this.user = user;
     // Generic requests store the namespace in serviceName and the resource path in serviceType,
     // and the generic accessors read them from there.
     this.serviceName = namespace;
     this.serviceType = resource;
     this.reqType = REQUEST_FOR_GENERICS;
     this.feature = feature;
     this.query = null;
     this.customParameters = null;
  }

  /**
   * Request the authorized resource/object list  
   *
   *
   * @param user Name of user
   * @param namespace Namespace 
   *
   */
  public MkvEntitlementRequest(String user, String namespace)
  {
     this.dataEntitlementServiceSource = "";
     this.user = user;
     this.serviceName = namespace;
     // feature and the other service parts keep their "unknown" defaults.
     this.reqType = REQUEST_FOR_LIST;
     this.query = null;
     this.customParameters = null;
  }

  private static String _getUser()
  {
    Mkv mkv = Mkv.getInstance();
    if (null != mkv)
    {
      MkvProperties mp = mkv.getProperties();
      if (null != mp)
      {
        return mp.p_user;
      }
    }
    return "unknown";
  }

  /**
   * Only user, the four service parts and feature form the key, joined in this order with no
   * separator. Request type, query and custom parameters are not part of it, and a null part
   * appends as "null".
   */
  String key()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(user);
    sb.append(serviceType);
    sb.append(serviceName);
    sb.append(serviceContainer);
    sb.append(serviceObject);
    sb.append(feature);
    return sb.toString();
  } 
    
  /**
   * Get the request type 
   */
  public int getType() { return reqType;}

  // set/get for user
  /**
   * Set user name
   *
   * @param user user name
   */
  public void setUser(String user) {
    this.user = user;
  }
  
  /**
   * Get the user name
   *
   * @return user name
   */
  public String getUser() {
    return user;
  }

  /**
   * Set service type. If there is a subject, service type is the first element of the subject.
   *
   * @param serviceType service type
   */
  public void setServiceType(String serviceType) {
    if (this.reqType == REQUEST_FOR_DATAENT)
        this.serviceType = serviceType;
  }
  
  /**
   * Get the service type
   *
   * @return service type
   */
  public String getServiceType() {
    if (this.reqType != REQUEST_FOR_DATAENT)
        return null;
    return serviceType;
  }
  
  /**
   * Set service name. If there are two or more elements, the service name is the second element of the subject.
   *
   * @param serviceName service name
   */
  public void setServiceName(String serviceName) {
    if (this.reqType == REQUEST_FOR_DATAENT)
        this.serviceName = serviceName;
  }
  
  /**
   * Get the service name
   *
   * @return service name
   */
  public String getServiceName() {
    if (this.reqType != REQUEST_FOR_DATAENT)
        return null;
    return serviceName;
  }
  
  /**
   * Set service container. If there are three or more elements, the service container is the third element of the subject.
   *
   * @param serviceContainer service container
   */
  public void setServiceContainer(String serviceContainer) {
    if (this.reqType == REQUEST_FOR_DATAENT)
        this.serviceContainer = serviceContainer;
  }
  
  /**
   * Get the service container
   *
   * @return service container
   */
  public String getServiceContainer() {
    if (this.reqType != REQUEST_FOR_DATAENT)
        return null;
    return serviceContainer;
  }
  
  /**
   * Set service object. If there are four or more elements, the service object is the fourth element of the subject.
   *
   * @param serviceObject service object
   */
  public void setServiceObject(String serviceObject) {
    if (this.reqType == REQUEST_FOR_DATAENT)
        this.serviceObject = serviceObject;
  }
  
  /**
   * Get the service object
   *
   * @return service object
   */
  public String getServiceObject() {
    if (this.reqType != REQUEST_FOR_DATAENT)
        return null;
    return serviceObject;
  }

  /**
   * Set the resource path (used for generic query)
   *
   * @param resourcePath the resource path   
   */
  public void setResourcePath(String resourcePath) {
    if (this.reqType == REQUEST_FOR_GENERICS)
        this.serviceType = resourcePath;
  }

  /**
   * Get the resource path (used for generic query)
   *
   * @return the resource path   
   */
  public String getResourcePath() {
    if (this.reqType != REQUEST_FOR_GENERICS)
        return null;
    return this.serviceType;
  }

  /**
   * Set the namespace name (used for list request and generic query)
   *
   * @param namespace the namespace name
   */
  public void setNamespace(String namespace) {
    // Takes effect for generic, list and query requests alike.
    if (this.reqType != REQUEST_FOR_DATAENT)
        this.serviceName = namespace;
  }

  /**
   * Get the namespace name
   *
   * @return the namespace name   
   */
  public String getNamespace() {
    if (this.reqType == REQUEST_FOR_DATAENT)
        return null;
    return this.serviceName;
  }

  /**
   * Set feature name
   *
   * @param featureName feature name
   */
  public void setFeature(String featureName) {
    feature = featureName;
  }

  /**
   * Get the feature name
   *
   * @return feature name
   */
  public String getFeature() {
    return feature;
  }

  /**
   * Get the query
   *
   * @return the query object
   */
  public MkvEntitlements.Query getQuery() {
     return this.query;
  } 

  /**
   * Get the custom Parameters
   *
   * @return the custom parameters object
   */
  public MkvSupply getCustomParameters(){
     return this.customParameters;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    
    // A query request with no query, or any other type value, gives an empty string. For example,
    // a data request for user u, service a.b and feature f prints {u,a.b.unknown.unknown,f}.
    switch(this.reqType) {
      case REQUEST_FOR_DATAENT:
        sb.append("{").append(user).append(",").append(serviceType).append(".").append(serviceName)
           .append(".").append(serviceContainer).append(".").append(serviceObject)
           .append(",").append(feature).append("}");
      break;
      case REQUEST_FOR_QUERY:
        if (this.query != null)  sb.append("{multiple query request}");      
      break;
      case REQUEST_FOR_GENERICS:
        sb.append("{").append(user).append(",").append("[").append(serviceName).append("]").append(serviceType)
           .append(",").append(feature).append("}");
      break;
      case REQUEST_FOR_LIST:
        sb.append("{list{").append(user).append(",[").append(serviceName).append("],").append(feature).append("}}");
      break; 
    }
    return sb.toString();
  }

  /**
   * The user comes from the field initializer, not from a parameter.
   */
  MkvEntitlementRequest(Service service, String feature, String entitlementServiceSource)
  {
     this.dataEntitlementServiceSource = entitlementServiceSource;
     this.feature = feature;
     this.serviceType = service.serviceType;
     this.serviceName = service.serviceName;
     this.serviceContainer = service.serviceContainer;
     this.serviceObject = service.serviceObject;
     this.reqType = REQUEST_FOR_DATAENT;
  }

  /**
   * The service parts, user default and feature keep their initial values.
   */
  MkvEntitlementRequest(MkvEntitlements.Query query, MkvSupply customParameters)
  {
     this.dataEntitlementServiceSource = "";
     this.query = query;
     this.reqType = REQUEST_FOR_QUERY;
     this.customParameters = customParameters;
  }

  static class Service
  {
     final String serviceType;
     final String serviceName;
     final String serviceContainer;
     final String serviceObject;
     Service(String serviceType, String serviceName, String serviceContainer, String serviceObject)
     {
        this.serviceType = serviceType;
        this.serviceName = serviceName;
        this.serviceContainer = serviceContainer;
        this.serviceObject = serviceObject;
     }
  }

  String getDataEntitlementServiceSource()
  {
      return this.dataEntitlementServiceSource;
  }
}
