package com.landicorp.mpos.reader.model;

/** Where the cardholder verification stands when it is handed back to the reader. */
public enum CardHolderValidationStep {
	COMPLETE
}
