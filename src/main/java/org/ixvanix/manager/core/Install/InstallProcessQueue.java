/*
 * Orders component processes through a queue. A caller adds an item, waits in waitForProcessQueue
 * until its turn, and removeProcessQueue drops the head so the next item can proceed. Items whose
 * monitors share a monitor group are held at the head until every queued member of the group has
 * started waiting, unless the group is larger than InstallController.MAX_WORKING_THREADS. Every
 * read and write of the list happens under this object's lock, while the waiting loop sleeps
 * outside it so other threads can add and remove items.
 */
package org.ixvanix.manager.core.Install;

import java.util.ArrayList;

import org.ixvanix.manager.core.ICommonProgressMonitor;
import org.ixvanix.manager.core.InstallController;
import org.ixvanix.manager.pkg.Component;
import org.ixvanix.manager.pkg.ComponentManager;

public class InstallProcessQueue
{
    /**
     * Items in arrival order; the item at index 0 is the one allowed to proceed.
     */
    ArrayList<ProcessQueueItem> processQueue = new ArrayList<ProcessQueueItem>();

    public synchronized void addProcessQueue(ComponentManager compMgr, String componentName, ICommonProgressMonitor monitor)
    {
        Component component = compMgr.getComponentByName(componentName);
        // The component name becomes the process key; the Component is stored exactly as the
        // lookup returned it, and the dependency queries below skip items whose component is null.
        this.processQueue.add(new ProcessQueueItem(componentName, component, monitor));
    }

    public synchronized void removeProcessQueue()
    {
        if(!this.processQueue.isEmpty())
        {
            // Removes index 0 whatever its key, so the call releases whichever item is currently
            // at the head.
            this.processQueue.remove(0);
        }
    }

    private synchronized ProcessQueueItem getFirstProcessQueueItem()
    {
        if(!this.processQueue.isEmpty())
        {
            return this.processQueue.get(0);
        }

        return null;
    }

    /**
     * Linear search comparing keys with equals, returning the first match; every caller already
     * holds the queue lock.
     */
    private ProcessQueueItem getProcessQueueItem(String processKey)
    {
        for(ProcessQueueItem item : this.processQueue)
        {
            if(item.getProcessKey().equals(processKey))
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Matches by reference identity, not equals, so only the exact monitor instance given to
     * addProcessQueue is found; every caller already holds the queue lock.
     */
    private ProcessQueueItem getProcessQueueItemByMonitor(ICommonProgressMonitor monitor)
    {
        for(ProcessQueueItem item : this.processQueue)
        {
            if(item.getProcessMonitor() == monitor)
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Polls every 100 ms and takes the lock only inside canFinishWaiting; an interrupt is
     * swallowed, so waiting goes on until the condition holds.
     */
    public void waitForProcessQueue(String processKey, ICommonProgressMonitor monitor)
    {
        while(!canFinishWaiting(processKey, monitor))
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Marks the caller's item as waiting, then returns true when the key is not queued, when the
     * monitor is cancelled, or when the item is at the head and has no group, has a group bigger
     * than InstallController.MAX_WORKING_THREADS, or has every queued group member waiting;
     * otherwise false. Example: with ungrouped items [A, B], B's caller gets false until A is
     * removed, then true.
     */
    private synchronized boolean canFinishWaiting(String processKey, ICommonProgressMonitor monitor)
    {
        ProcessQueueItem item = getProcessQueueItem(processKey);

        if(item != null)
        {
            // The mark is set before the head check and never cleared, so a group member still
            // behind others already counts as waiting when the head evaluates its group.
            item.setWaitingForQueue(true);
        }

        ProcessQueueItem firstItem = getFirstProcessQueueItem();

        if((item != null) && (firstItem != null))
        {
            if(monitor.isCanceled())
            {
                return true;
            }

            if(firstItem.getProcessKey().equals(processKey))
            {
                if(monitor.getMonitorGroup() != null)
                {
                    // Groups with more monitors than install threads skip the check that all
                    // members are waiting and proceed as soon as they reach the head.
                    if(monitor.getMonitorGroup().size() > InstallController.MAX_WORKING_THREADS)
                    {
                        // no wait for waiting queue
                        return true;
                    }
                    else
                    {
                        if(areAllGroupComponentsWaiting(monitor))
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
                else
                {
                    return true;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Group members with no queue item count as waiting, so they never block the rest. Example:
     * group {A, B, C} with A at the head, B waiting, and C queued but not yet polling gives false
     * until C's first poll marks it.
     */
    private boolean areAllGroupComponentsWaiting(ICommonProgressMonitor monitor)
    {
        if(monitor.getMonitorGroup() != null)
        {
            for(ICommonProgressMonitor monitor1 : monitor.getMonitorGroup())
            {
                ProcessQueueItem item = getProcessQueueItemByMonitor(monitor1);

                if(item != null)
                {
                    if(item.isWaitingForQueue() == false)
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /* dependent component selection */
    @SuppressWarnings("unused")
    public synchronized ArrayList<ICommonProgressMonitor> getDependentUninstallingProgressMonitors(ComponentManager compMgr, String selectedItemKey)
    {
        // Collects the monitors of queued items whose component is in UNINSTALLING state and among
        // the components compMgr reports as dependent on the selected one, in queue order.
        ArrayList<ICommonProgressMonitor> result = new ArrayList<ICommonProgressMonitor>();
        ArrayList<Component> depComps = compMgr.getDependentComponentsBySelectGroup(compMgr.getComponentByName(selectedItemKey));

        for(ProcessQueueItem item : this.processQueue)
        {
            if(item.getProcessComponent() != null)
            {
                if(item.getProcessMonitor() != null)
                {
                    if(item.getProcessComponent().getInstallState() == Component.InstallState.UNINSTALLING)
                    {
                        if(depComps.contains(item.getProcessComponent()))
                        {
                            result.add(item.getProcessMonitor());
                        }
                    }
                }
            }
        }

        return result;
    }

    /* reverse dependent component selection */
    @SuppressWarnings("unused")
    public synchronized ArrayList<ICommonProgressMonitor> getReverseDependentInstallingProgressMonitors(ComponentManager compMgr, ICommonProgressMonitor monitor)
    {
        // Resolves the monitor to its process key and delegates to the key-based overload; a
        // monitor with no queue item yields an empty list.
        ProcessQueueItem processItem = getProcessQueueItemByMonitor(monitor);

        if(processItem != null)
        {
            return getReverseDependentInstallingProgressMonitors(compMgr, processItem.getProcessKey());
        }

        return new ArrayList<ICommonProgressMonitor>();
    }

    /**
     * Same scan as the dependent query, but for items in INSTALLING state whose component is in
     * compMgr's reverse-dependent set for the selected key.
     */
    @SuppressWarnings("unused")
    public synchronized ArrayList<ICommonProgressMonitor> getReverseDependentInstallingProgressMonitors(ComponentManager compMgr, String selectedItemKey)
    {
        ArrayList<ICommonProgressMonitor> result = new ArrayList<ICommonProgressMonitor>();
        ArrayList<Component> revDepComps = compMgr.getReverseDependentComponentsBySelectGroup(compMgr.getComponentByName(selectedItemKey));

        for(ProcessQueueItem item : this.processQueue)
        {
            if(item.getProcessComponent() != null)
            {
                if(item.getProcessMonitor() != null)
                {
                    if(item.getProcessComponent().getInstallState() == Component.InstallState.INSTALLING)
                    {
                        if(revDepComps.contains(item.getProcessComponent()))
                        {
                            result.add(item.getProcessMonitor());
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Simply get method
     */

    public synchronized int getProcessCount()
    {
        return this.processQueue.size();
    }

    public synchronized String getProcessKeyByMonitor(ICommonProgressMonitor monitor)
    {
        ProcessQueueItem item = getProcessQueueItemByMonitor(monitor);

        if(item != null)
        {
            return item.getProcessKey();
        }

        // An unknown monitor gets the four-letter text "null", not a null reference, so callers
        // detect a miss by comparing with that text.
        return "null";
    }

    public synchronized String getProcessDisplayNameByMonitor(ICommonProgressMonitor monitor)
    {
        ProcessQueueItem item = getProcessQueueItemByMonitor(monitor);

        if(item != null)
        {
            // Reports the process key, the same value as getProcessKeyByMonitor.
            return item.getProcessKey();
        }

        return "null";
    }

}
