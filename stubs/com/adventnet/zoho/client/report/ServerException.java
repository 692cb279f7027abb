// Stand-in for the outside analytics service client: an error answered by the service.
package com.adventnet.zoho.client.report;

public class ServerException extends Exception {

	public ServerException(String message) {
		super(message);
	}
}
