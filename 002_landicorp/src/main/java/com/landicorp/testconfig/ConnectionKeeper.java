/*
 * Starts a background thread that keeps reporting a connection state for one address to a
 * listener, and supplies a listener that only logs each event. A listener must be set before
 * keepConnected is called, because the thread calls it without a null check.
 */
package com.landicorp.testconfig;

import com.landicorp.logcat.Logger;

public class ConnectionKeeper {

	ConnectionListener listener;
	public ConnectionKeeper(ConnectionListener listener) {
		this.listener=listener;
	}
	public void setListener(ConnectionListener l){
		this.listener=l;
	}
	private static final String EMPTY="";
	public void keepConnected(final  String address){
		Thread t=new Thread() {
			public void run() {
				super.run();
				// connected is never changed, so onConnect is called in an endless loop
				 boolean connected=true;;
				while (true) {
					if (connected==true) {
						listener.onConnect(address);
					}else {
						listener.onDisConnect(address);
					}
					
				}
				
			}
		};
		t.start();
	}

	static class LoggingConnectionListener  implements ConnectionListener{

		@Override
		public void onConnect(String address) {
		Logger.log(EMPTY,"connect");
			
		}

		@Override
		public void onDisConnect(String address) {
			Logger.log(EMPTY,"disConnect");
		}
		
	}
	public static void init(){
		
	}
}
