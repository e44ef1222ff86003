/*
 * Holds one Bluetooth communication setting as three short values (an RFCOMM method code, a send
 * interval and a pairing flag) plus a preset number that names the combination. The short
 * constructor expands a preset number into the three values. The three-value constructor and
 * getBluetoothParamNumber run the reverse lookup over the same twelve combinations, and anything
 * unmatched maps to the default number 0. The XCP_ setters change single values without touching
 * bluetoothParamNumber, so that public field reflects construction time, while
 * getBluetoothParamNumber recomputes from the current values.
 */
package com.landicorp.bluetooth.comm.api;

/**
 * 蓝牙通讯参数设置结构体
 * 参数分别是
 * 1.蓝牙通讯方式（rfCommMethod）
 * 2.发送间隔时间（sleepTime）
 * 3.是否需要配对（needPair）
 * 
 * 提供了12组不同的参数可直接调用 ，如果不用这些参数设置，默认取第0组参数（即1000/0/1）
 * 下面各组注释格式为：sleepTime/rfCommMethod/needPair
 */

public class BluetoothCommParam implements Cloneable {
	
	//预设参数组数
	public final static short PARAMETER_NUMBER_SIZE = 12;
	
	public  final static short PARAMETER_NUMBER_DEFAULT = 0; // 默认，1000/0/1
	public  final static short PARAMETER_NUMBER_1 = 1; // 3000/3/0
	public  final static short PARAMETER_NUMBER_2 = 2; //1000/3/0
	public  final static short PARAMETER_NUMBER_3 = 3; //3000/3/1	
	public  final static short PARAMETER_NUMBER_4 = 4; //1000/3/1	
	public  final static short PARAMETER_NUMBER_5 = 5; //3000/1/0	
	public  final static short PARAMETER_NUMBER_6 = 6; //1000/1/0	
	public  final static short PARAMETER_NUMBER_7 = 7; //3000/1/1	
	public  final static short PARAMETER_NUMBER_8 = 8; //1000/1/1	
	public  final static short PARAMETER_NUMBER_9 = 9; //3000/2/0
	public  final static short PARAMETER_NUMBER_10 = 10; //1000/2/0
	public  final static short PARAMETER_NUMBER_11 = 11; //3000/2/1
	public  final static short PARAMETER_NUMBER_12 = 12; //1000/2/1	
	
	/**
	 * No constructor branch produces this value: the short constructor sends 13 to its default
	 * case, and neither reverse lookup returns it.
	 */
	public  final static short PARAMETER_NUMBER_NO_DELAY = 13;
	
	/**
	 * Set only by the constructors; the no-argument one leaves this initializer's 0. Later XCP_
	 * setter calls do not update it, so read getBluetoothParamNumber when the values may have
	 * changed.
	 */
	public short bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;	

	//蓝牙通讯方式
	private short rfCommMethod = 0;

	//发送间隔时间
	private short sleepTime = 1000;

	/** 
	 * 是否需要pairing（配对）：0为不需要配对，1为需要配对。
	*/
	private short needPair = 1;

	@Override
	public String toString() {
		// Prints the three settings but not the preset number, after Object's class-name-and-hash
		// text.
		return super.toString() + " { rfCommMethod = " + rfCommMethod + ","
				+ "sleepTime = " + sleepTime + "," + "needPair = " + needPair
				+ " } ";
	}

	@Override
	public BluetoothCommParam clone() {
		
		try {
			
			// Object.clone copies field by field; every field here is a primitive, so the copy
			// shares no state with the original.
			return (BluetoothCommParam) super.clone();
			
		} catch (CloneNotSupportedException e) {
			// Only reachable if Object.clone refuses, which it does not for a class implementing
			// Cloneable; callers would receive null from this branch.
			return null;
		}
	}
		
	/**
	 * Stores the three arguments as given, with no range checks, then derives the preset number.
	 * The argument order is method, interval, pairing, while the group comments read
	 * interval/method/pairing; for example (3, 1000, 0) matches group 2.
	 */
	public BluetoothCommParam (short rfCommMethod, short sleepTime, short needPair){
	
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;	
						
		// The chain tests method 3 first, then 1, then 2, each with its four interval and pairing
		// pairs; every test compares all three values, so the order does not change the result.
		if (this.needPair == 0 && this.rfCommMethod == 3 && this.sleepTime == 3000){					
			this.bluetoothParamNumber = PARAMETER_NUMBER_1;				
		}		 
		else if (this.needPair == 0 && this.rfCommMethod == 3 && this.sleepTime == 1000){					
			this.bluetoothParamNumber = PARAMETER_NUMBER_2;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 3 && this.sleepTime == 3000){					
			this.bluetoothParamNumber = PARAMETER_NUMBER_3;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 3 && this.sleepTime == 1000){					
			this.bluetoothParamNumber = PARAMETER_NUMBER_4;				
		}
		
		else if (this.needPair == 0 && this.rfCommMethod == 1 && this.sleepTime == 3000){					
			this.bluetoothParamNumber = PARAMETER_NUMBER_5;				
		}
		else if (this.needPair == 0 && this.rfCommMethod == 1 && this.sleepTime == 1000){						
			this.bluetoothParamNumber = PARAMETER_NUMBER_6;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 1 && this.sleepTime == 3000){						
			this.bluetoothParamNumber = PARAMETER_NUMBER_7;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 1 && this.sleepTime == 1000){				
			this.bluetoothParamNumber = PARAMETER_NUMBER_8;				
		}
				
		else if (this.needPair == 0 && this.rfCommMethod == 2 && this.sleepTime == 3000){
			this.bluetoothParamNumber = PARAMETER_NUMBER_9;				
		}
		else if (this.needPair == 0 && this.rfCommMethod == 2 && this.sleepTime == 1000){							
			this.bluetoothParamNumber = PARAMETER_NUMBER_10;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 2 && this.sleepTime == 3000){						
			this.bluetoothParamNumber = PARAMETER_NUMBER_11;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 2 && this.sleepTime == 1000){					
			this.bluetoothParamNumber = PARAMETER_NUMBER_12;				
		}
		
		else{
			// Any unmatched triple, such as (5, 500, 1), lands here: the number becomes 0 but the
			// fields keep 5, 500 and 1, so number 0 does not guarantee the default values.
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;
		}

	}
	
	/**
	 * Expands a preset number into its three values and records the same number, so fields and
	 * number agree after this constructor.
	 */
	public BluetoothCommParam (short paramNumber){
		
		switch (paramNumber){
		
		case PARAMETER_NUMBER_DEFAULT: //默认，1000/0/1
			this.rfCommMethod = 0;
			this.sleepTime = 1000;
			this.needPair = 1;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;	
			break;
		case PARAMETER_NUMBER_1: //3000/3/0
			this.rfCommMethod = 3;
			this.sleepTime = 3000;
			this.needPair = 0;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_1; 
			break;
		case PARAMETER_NUMBER_2: //1000/3/0
			this.rfCommMethod = 3;
			this.sleepTime = 1000;
			this.needPair = 0;
			this.bluetoothParamNumber = PARAMETER_NUMBER_2;
			break;
		case PARAMETER_NUMBER_3: //3000/3/1			
			this.rfCommMethod = 3;
			this.sleepTime = 3000;
			this.needPair = 1;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_3;
			break;
		case PARAMETER_NUMBER_4: //1000/3/1
			this.rfCommMethod = 3;
			this.sleepTime = 1000;
			this.needPair = 1;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_4;
			break;
		case PARAMETER_NUMBER_5: //3000/1/0	
			this.rfCommMethod = 1;
			this.sleepTime = 3000;
			this.needPair = 0;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_5;
			break;
		case PARAMETER_NUMBER_6: //1000/1/0	
			this.rfCommMethod = 1;
			this.sleepTime = 1000;
			this.needPair = 0;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_6;
			break;
		case PARAMETER_NUMBER_7: //3000/1/1	
			this.rfCommMethod = 1;
			this.sleepTime = 3000;
			this.needPair = 1;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_7;
			break;
		case PARAMETER_NUMBER_8: //1000/1/1	
			this.rfCommMethod = 1;
			this.sleepTime = 1000;
			this.needPair = 1;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_8;
			break;
		case PARAMETER_NUMBER_9: //3000/2/0
			this.rfCommMethod = 2;
			this.sleepTime = 3000;
			this.needPair = 0;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_9;
			break;
		case PARAMETER_NUMBER_10: //1000/2/0
			this.rfCommMethod = 2;
			this.sleepTime = 1000;
			this.needPair = 0;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_10;
			break;
		case PARAMETER_NUMBER_11: //3000/2/1
			this.rfCommMethod = 2;
			this.sleepTime = 3000;
			this.needPair = 1;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_11;
			break;
		case PARAMETER_NUMBER_12: //1000/2/1		
			this.rfCommMethod = 2;
			this.sleepTime = 1000;
			this.needPair = 1;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_12;
			break;

		// Negative numbers, 13 (PARAMETER_NUMBER_NO_DELAY) and anything above 12 fall back to
		// 1000/0/1 with number 0, with no exception.
		default:
			this.rfCommMethod = 0;
			this.sleepTime = 1000;
			this.needPair = 1;	
			this.bluetoothParamNumber = PARAMETER_NUMBER_DEFAULT;	
			break;
			
		
		}
		
		
	}

	//默认，1000/0/1
	public BluetoothCommParam() {
		
		// bluetoothParamNumber is not assigned here; its field initializer already leaves it at 0,
		// matching these values.
		this.rfCommMethod = 0;
		this.sleepTime = 1000;
		this.needPair = 1;	
		
	}
	

	/**
	 * Recomputes the preset number from the current field values with the same table as the
	 * three-value constructor, so the two chains must be edited together. Example: after
	 * XCP_setSleepTime((short) 3000) on group 4 (1000/3/1) this returns 3, while
	 * bluetoothParamNumber still reads 4.
	 */
	public short getBluetoothParamNumber() {	
		
		if (this.needPair == 0 && this.rfCommMethod == 3 && this.sleepTime == 3000){					
			return PARAMETER_NUMBER_1;				
		}		 
		else if (this.needPair == 0 && this.rfCommMethod == 3 && this.sleepTime == 1000){					
			return PARAMETER_NUMBER_2;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 3 && this.sleepTime == 3000){					
			return PARAMETER_NUMBER_3;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 3 && this.sleepTime == 1000){					
			return PARAMETER_NUMBER_4;				
		}
		
		else if (this.needPair == 0 && this.rfCommMethod == 1 && this.sleepTime == 3000){					
			return PARAMETER_NUMBER_5;				
		}
		else if (this.needPair == 0 && this.rfCommMethod == 1 && this.sleepTime == 1000){						
			return PARAMETER_NUMBER_6;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 1 && this.sleepTime == 3000){						
			return PARAMETER_NUMBER_7;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 1 && this.sleepTime == 1000){				
			return PARAMETER_NUMBER_8;				
		}
				
		else if (this.needPair == 0 && this.rfCommMethod == 2 && this.sleepTime == 3000){
			return PARAMETER_NUMBER_9;				
		}
		else if (this.needPair == 0 && this.rfCommMethod == 2 && this.sleepTime == 1000){							
			return PARAMETER_NUMBER_10;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 2 && this.sleepTime == 3000){						
			return PARAMETER_NUMBER_11;				
		}
		else if (this.needPair == 1 && this.rfCommMethod == 2 && this.sleepTime == 1000){					
			return PARAMETER_NUMBER_12;				
		}
		
		else{
			return PARAMETER_NUMBER_DEFAULT;
		}							
	}

	public  short XCP_getRfCommMethod() {
		return rfCommMethod;
	}
	
	/**
	 * None of the XCP_ setters validates its value or updates bluetoothParamNumber.
	 */
	public  void XCP_setRfCommMethod(short rfCommMethod) {
		this.rfCommMethod = rfCommMethod;
	}

	public short XCP_getSleepTime() {
		return sleepTime;
	}
	
	public  void XCP_setSleepTime(short sleepTime) {
		this.sleepTime = sleepTime;
	}

	public  short XCP_getNeedPair() {
		return needPair;
	}
	
	public  void XCP_setNeedPair(short needPair) {
		this.needPair = needPair;
	}	
}
