/*
 * Holds six communication test settings as public Object fields with default values, so reflection
 * can edit them.
 */
package com.landicorp.testconfig;

public class CommConfig {
	public Object openTime=50;
	public Object exchangeDataTime=50;
	public Object exchangeDataLength=124;
	public Object exchangeDataTimeout=5000;
	public Object scanTime=2;
	public Object isDisBond=false;
}
