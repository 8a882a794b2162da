/*
 * Bundles a key, a component and its progress monitor into one queue entry, with a flag for
 * whether the entry is waiting for the queue; the getters and the setter are package-private.
 */
package org.ixvanix.manager.core.Install;

import org.ixvanix.manager.core.ICommonProgressMonitor;
import org.ixvanix.manager.pkg.Component;

public class ProcessQueueItem {
	String key;
	Component component;
	ICommonProgressMonitor monitor;
	boolean isWaitingForQueue = false;

	public ProcessQueueItem(String key, Component component, ICommonProgressMonitor monitor) {
		this.key = key;
		this.component = component;
		this.monitor = monitor;
	}

	String getProcessKey(){
		return key;
	}

	Component getProcessComponent(){
		return component;
	}

	ICommonProgressMonitor getProcessMonitor(){
		return monitor;
	}

	void setWaitingForQueue(boolean val){
		isWaitingForQueue = val;
	}

	boolean isWaitingForQueue(){
		return isWaitingForQueue;
	}

}
