/*
 * Registers an OSGi `ITokenRequester` service whenever the device's client identity is enrolled,
 * choosing the implementation from the identity's auth mode, and removes it again on unenrollment
 * or deactivation. Activation reads the timeout configuration and tries to register straight away.
 * Client-identity events then retry the registration (ENROLLED) or tear it down (UNENROLLED). The
 * bound references supply the constructor arguments for each requester. The three synchronized
 * methods share `serviceRegistration` and `tokenService`, so register and unregister steps on the
 * same instance do not interleave.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.net.ssl.SSLContext;

import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate component that needs a configuration before it activates, and receives every event
 * under the ClientIdentity topic tree.
 */
@Component(name=TokenRequesterRegistration.SERVICE_PID, immediate = true, properties={"event.topics=com/ge/dspmicro/device/ClientIdentity/*"}, designate=TokenRequesterRegistration.Configuration.class, configurationPolicy=ConfigurationPolicy.require, provide=EventHandler.class)
public class TokenRequesterRegistration implements EventHandler {

	public static final String SERVICE_PID = "com.ge.dspmicro.httpclient.tokenrequest";
	private static Logger _logger = LoggerFactory.getLogger(TokenRequesterRegistration.class);
	private static final HttpClientResources _resources = HttpClientResources.getInstance();
	private IClientIdentity clientIdentityService;
	// Created once when the SSL factory is bound and shared by every requester built afterwards.
	private SSLContext sslContext;
	private HttpClientBuilderFactory clientBuilderFactory;

	// Non-null only while a requester is registered; it guards against registering twice.
	private ServiceRegistration<ITokenRequester> serviceRegistration;
	// Kept so that unregistering can also destroy the requester it published.
	private ITokenRequester tokenService;
	private BundleContext bundleContext;
	private ISecurityUtils securityUtils;
	private Configuration config;

	@Activate
	public void activate(ComponentContext ctx){
		// Stored because `handleEvent` needs it later, outside the activation call.
		bundleContext = ctx.getBundleContext();
		Dictionary<String, Object> props = ctx.getProperties();
		// Missing properties take the metatype defaults, 5000 and 30000.
		config = Configurable.createConfigurable(Configuration.class, props);
		// Needs the mandatory references, which declarative services binds before calling
		// activate.
		attemptRegisterRequester(ctx.getBundleContext());
		// Binds the configuration under SERVICE_PID to this bundle's location.
		securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
	}

	@Deactivate
	public void deactivate(){
		unregisterService();
	}

	@Reference
	public void setClientIdentityService(IClientIdentity service){
		clientIdentityService = service;
	}

	@Reference
	public void setSslContextFactory(ISSLContextFactoryService service){
		// Only the SSL context is kept, not the factory service.
		sslContext = service.createClientSSLContext();
	}

	@Reference
	public void setHttpClientBuilderFactory(HttpClientBuilderFactory service){
		clientBuilderFactory = service;
	}

	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}



	// The `authmode` property carries the enum name, for example `JWT` or `CLIENT_CREDENTIALS`, so
	// consumers can filter on it.
	private synchronized void registerTokenRequester(BundleContext bundleCtx, ITokenRequester service, String authType){
		Dictionary<String,String> props= new Hashtable<String, String>();
		props.put("authmode", authType);
		if(_logger.isDebugEnabled()){
			_logger.debug("Registering Token Requester service with OSGi service property authmode="+authType);
		}
		serviceRegistration = bundleCtx.registerService(ITokenRequester.class, service, props);
		tokenService = service;
	}

	// Works whether or not a service is registered.
	private synchronized void unregisterService(){
		if(serviceRegistration!=null){
			try{
				if(_logger.isDebugEnabled()){
					_logger.debug("Unregistering JWT Bearer Token Requester");
				}
				serviceRegistration.unregister();

			}catch(IllegalStateException ee){
				if(_logger.isDebugEnabled()){
					_logger.debug(_resources.getString("TokenRequester.unregister_failed", ITokenRequester.class.getName()),ee);
				}
			}finally{
				// Cleared even on failure, so a later ENROLLED event can register again.
				serviceRegistration=null;
			}
		}else{
			if(_logger.isDebugEnabled()){
				_logger.debug("Token Requester Service was not registered, ignoring attempt to unregister");
			}
		}
		// Only `AbstractTokenRequester` instances are destroyed and forgotten; any other requester
		// reference is left in place.
		if (tokenService instanceof AbstractTokenRequester){
			((AbstractTokenRequester) tokenService).destroy();
			tokenService=null;
		}
	}

	// Does nothing when the identity is missing, when the device is not enrolled, or when a
	// requester is already registered.
	private synchronized void attemptRegisterRequester(BundleContext bundleCtx){
		//if we are enrolled, register the token requester service
		if(clientIdentityService!=null&& clientIdentityService.isEnrolled()){

			if ( serviceRegistration!=null ){
				if (_logger.isDebugEnabled() ){
					_logger.debug("Service registration is not null. Client may already be registered. Ignoring attempt to register token requester");
				}
				return;
			}

			ITokenRequester requester=null;
			// The auth mode picks the requester class. Both classes get the same identity, SSL
			// context, builder factory and configured timeouts.
			if(clientIdentityService.getAuthMode()==AuthMode.JWT){
				_logger.info(_resources.getString("TokenRequester.registering_getter", "JWT Bearer")); //$NON-NLS-1$
				requester = new JwtBearerTokenRequester(clientIdentityService, sslContext, 
						clientBuilderFactory,config.connTimeout(),config.socketTimeout());
			}else if(clientIdentityService.getAuthMode()==AuthMode.CLIENT_CREDENTIALS){
				_logger.info(_resources.getString("TokenRequester.registering_getter", "Client Credentials")); //$NON-NLS-1$
				requester = new ClientCredentialsTokenRequester(clientIdentityService, sslContext, 
						clientBuilderFactory, config.connTimeout(),config.socketTimeout());
			}
			// Registration lock is re-entered here, which Java monitors allow.
			registerTokenRequester(bundleCtx,requester,clientIdentityService.getAuthMode().name());
		}else{
			if(_logger.isDebugEnabled()){
				_logger.debug("Client is not enrolled. Ignoring attempt to register token requester");
			}
		}
	}

	@Override
	public void handleEvent(final Event event) {
		// Runs the handling with this bundle's own permissions rather than those of the event
		// sender's call stack.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {

			@Override
			public Void run() {
				// Registers first, so the requester exists before the dependent bundle is updated
				// below.
				if("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(event.getTopic())){
					attemptRegisterRequester(bundleContext);
					if( clientIdentityService.getAuthMode() == AuthMode.CLIENT_CREDENTIALS ){
						// Check if the proximetry bundle exists and restart 
						ServiceReference proxRef = bundleContext.getServiceReference("com.proximetry.osgiagent.api.DevicesFacade");
						if( proxRef != null ){
							try {
								// `Bundle.update` stops and restarts the bundle providing
								// `DevicesFacade`. A failure is logged without the exception and
								// does not undo the registration.
								proxRef.getBundle().update();
							} catch (BundleException e) {
								_logger.error("Unable to restart Proximetry agent");
							}
						}
					}
				}else if("com/ge/dspmicro/device/ClientIdentity/UNENROLLED".equals(event.getTopic())){
					unregisterService();
				}
				return null;
			}

		});
	}

	// Metatype definition whose attribute ids are prefixed with SERVICE_PID.
	@Meta.OCD(localization="OSGI-INF/l10n/bundle", name="%component.token.name")
	static interface Configuration {
		@Meta.AD(id = SERVICE_PID+".connection.timeout", required = false, name = "%connTimeout.name", description = "%connTimeout.description", deflt = "5000")
		public int connTimeout();

		@Meta.AD(id = SERVICE_PID+".socket.timeout", required = false, name="%socketTimeout.name", description = "%socketTimeout.description", deflt="30000")
		public int socketTimeout();
	}
}
