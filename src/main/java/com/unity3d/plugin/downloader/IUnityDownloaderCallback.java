/*
 * Declares a single void, argument-free callback method that implementers must provide.
 */
package com.unity3d.plugin.downloader;

public interface IUnityDownloaderCallback {

	public void OnObbDownloaded();
}
