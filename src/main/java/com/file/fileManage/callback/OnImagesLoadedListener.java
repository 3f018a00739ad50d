/*
 * Callback that delivers the loaded image sets in one list.
 */
package com.file.fileManage.callback;

import com.file.fileManage.fileHelper.ImageSet;

import java.util.List;

public interface OnImagesLoadedListener {
	void onImagesLoaded(List<ImageSet> imageSets);

}
