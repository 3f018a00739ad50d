/*
 * Pairs a file's original path with its path after renaming.
 */
package com.file.fileManage.dao;

public class FilePathInfo {
	public String srcPath; //原始路径
	public String renamePath; //修改后的路径
}
