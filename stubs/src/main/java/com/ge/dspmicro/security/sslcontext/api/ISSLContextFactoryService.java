// Stand-in for the device's SSL context API (outside code): only the members this bundle calls.
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

public interface ISSLContextFactoryService {

	SSLContext createClientSSLContext();
}
