// Stand-in for the device's SSL context service (outside code): hands out the JDK's default client context.
package stubs;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import aQute.bnd.annotation.component.Component;

@Component
public class SslContextFactoryStub implements ISSLContextFactoryService {

	@Override
	public SSLContext createClientSSLContext() {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
