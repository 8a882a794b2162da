/*
 * Pairs an image file path with its ImageInformation. clone shares the path string but gives the
 * copy its own cloned ImageInformation, so property changes on one side do not reach the other.
 */
package org.ixvanix.manager.core.model;

/**
 * This class contains a image file path and image information.
 * 
 */
public class ImageFileInfo implements Cloneable {
	/**
	 * a image file path
	 */
	private String imageFilePath;
	/**
	 * a imageInformation
	 */
	private ImageInformation imageInformation;

	public ImageFileInfo(String imageFilePath, ImageInformation imageInformation) {
		this.imageFilePath = imageFilePath;
		this.imageInformation = imageInformation;
	}

	/**
	 * imageInformation must be non-null here, because its clone method is called without a check.
	 */
	public Object clone() throws CloneNotSupportedException {
		ImageFileInfo imageFileInfo = (ImageFileInfo) super.clone();
		imageFileInfo.imageInformation = (ImageInformation) this.imageInformation
				.clone();
		return imageFileInfo;
	}

	public String getImageFilePath() {
		return imageFilePath;
	}

	public void setImageFilePath(String imageFilePath) {
		this.imageFilePath = imageFilePath;
	}

	public ImageInformation getImageInformation() {
		return imageInformation;
	}

	public void setImageInformation(ImageInformation imageInformation) {
		this.imageInformation = imageInformation;
	}

}
