/*
 * Immutable mux connection settings (endpoint, port, token), created only through the nested
 * Builder since the constructor is private.
 */
package com.talvalor.ldc.connector.event;

public final class SupermuxConfiguration {
	private final String muxEndPoint;
	private final int muxPort;
	private final String muxToken;

	private SupermuxConfiguration(final String endpoint, final int port, final String token) {
		this.muxEndPoint = endpoint;
		this.muxPort = port;
		this.muxToken = token;
	}
	
	public String getMuxEndPoint() {
		return this.muxEndPoint;
	}
	
	public int getMuxPort() {
		return this.muxPort;
	}

	public String getMuxToken() {
		return muxToken;
	}
	
	public static final class Builder {
		/**
		 * Port -1 marks that none was set; build passes it through unchanged when muxPort is never
		 * called.
		 */
		private static final int DEFAULT_MUX_PORT = -1;

		private String muxEndPoint;
		private String muxToken;
		
		private int muxPort = DEFAULT_MUX_PORT;
		
		/**
		 * Endpoint and token are required up front, while the port is optional and set fluently,
		 * as in new Builder(endpoint, token).muxPort(port).build().
		 */
		public Builder(String muxEndPoint, final String muxToken) {
			this.muxEndPoint = muxEndPoint;
			this.muxToken = muxToken;
		}
		
		public Builder muxPort(final int muxPort) {
			this.muxPort = muxPort;
			return this;
		}
		
		public SupermuxConfiguration build() {
			return new SupermuxConfiguration(muxEndPoint, muxPort, muxToken);
		}
	}
	
}
