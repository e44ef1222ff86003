package com.landicorp.robert.comm.adapter;

/**
 * 通讯参数适配(校准)：逐组尝试通讯参数，通过监听器回报进度、信息和结果。
 */
public abstract class CommAdapter<T> {
	public interface ICommAdapterListener<T> {
		/**
		 * @param progress 进度，0.0 到 1.0。
		 */
		void onProgress(double progress);

		void onInformation(String information, T param);

		/**
		 * @param result 0 为成功。
		 * @param param 适配得到的参数。
		 */
		void onComplete(int result, T param);
	}

	public abstract boolean registerAdapterListener(ICommAdapterListener<T> listener);

	public abstract boolean startAdapt();

	public abstract void stopAdapt();
}
