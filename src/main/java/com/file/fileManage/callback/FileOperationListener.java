package com.file.fileManage.callback;

import java.util.List;

/**
 * Reports reselected paths separately from the end of an operation.
 */
public interface FileOperationListener {
	/**
	 * 对文件进行了操作,文件列表内容发生了变化
	 *
	 * @param paths 重新选择中的路径
	 */
	void onFileChanged(List<String> paths);

	/**
	 * 操作结束
	 */
	void onFinish();
}
