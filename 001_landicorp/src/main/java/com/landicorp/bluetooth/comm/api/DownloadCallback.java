package com.landicorp.bluetooth.comm.api;

/**
 * The listener interface for receiving send file status events. The class that
 * is interested in processing a send file status event implements this
 * interface.
 */
public interface DownloadCallback {
	/**
	 * The method that being invoked to report the progress of the operation.
	 */
	public void onDownloadProgress(int pos, int total);

	/**
	 * The method that being invoked while the operation completes
	 * successfully.
	 */
	public void onDownloadComplete();

	/**
	 * The method that being invoked while there are some errors occur during
	 * the operation.
	 * 
	 * @param errCode the code of the error.
	 */
	public void onDownloadError(int errCode);

}
