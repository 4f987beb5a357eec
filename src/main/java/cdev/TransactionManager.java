/*
 * Keeps each live DeviceTransaction in a growable table indexed by the low 16 bits of its
 * transaction number, so a reply carrying only that number can be matched back. add takes a free
 * slot and marks the transaction PENDING. process later hands the result to its listeners or wakes
 * a waiting synchronous caller, removing one-shot transactions while MONITORON ones stay for later
 * updates. occupancy counts filled slots and drives table growth, while activeCnt counts
 * transactions not yet completed or removed. suspendIO and resumeIO cancel and repost the
 * transactions of one control system.
 */
package cdev;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class TransactionManager
{
   private static final int INIT_TABLE_SIZE = 100;
   /**
    * margin is the occupancy below which getFree rescans from index 0 instead of doubling the
    * table; with 100 slots it is 90.
    */
   private static final float LOAD_FACTOR = 0.9f;
   
   private DeviceTransaction txTable[]= new DeviceTransaction[INIT_TABLE_SIZE];
   /**
    * tableLock guards txTable, free and occupancy; each transaction's own monitor is used
    * separately to wake synchronous callers.
    */
   private Object tableLock = new Object();
   
   /**
    * Where getFree's scan for an empty slot starts; it is not reset after a slot is taken, so
    * freed slots behind it are reused only after a rescan.
    */
   private int free = 0;
   private int occupancy = 0;
   private int margin = (int)(LOAD_FACTOR * INIT_TABLE_SIZE);
   private int activeCnt = 0;
   
   public final void add(DeviceTransaction tx)
   {
      // The slot is filled under the same lock that getFree took it with, so no other add gets it.
      synchronized (tableLock)
      {
         // getFree locks tableLock again; Java monitors are reentrant, so this nested lock does
         // not block.
         int index = getFree();
         tx.setIndex(index);
         txTable[index] = tx;
         ++activeCnt;
      }
      tx.state = DeviceTransaction.PENDING;
   }
   
   /**
    * Subscribes listener to an existing MONITORON transaction with the same device, address and
    * context version. It returns false when listener is null or no such transaction is in the
    * table.
    */
   final boolean addListener(String devName, String addr, int context, Object listener)
   {
     boolean success = false;
       
     if (listener != null)
     {
      synchronized (tableLock)
      {
         DeviceTransaction tx = findTrans(devName, DeviceTransaction.MONITORON, addr, context);
         if (tx != null)
         {
             tx.addListener(listener);
             // A subscriber joining a monitor that already holds data gets that value at once
             // rather than waiting for the next update.
             if (tx.data != null)
                dispatch(tx, listener);
             success = true;
         }
      }
     }
     return success;
   }
   
   private void dispatch(
      DeviceTransaction tx,
      Object cb)
   {
      // A null callback stands for a synchronous caller waiting on tx, and notify is legal only
      // while holding tx's monitor. Callbacks of other types are ignored.
      if (cb == null)
      {
         synchronized (tx)
         {
            tx.notify();
         }
      }
      else if (cb instanceof DeviceListener)
         ((DeviceListener)cb).deviceChanged(tx);
      else if (cb instanceof TransactionResponseListener)
         ((TransactionResponseListener)cb).handleResponse(tx);
   }
   
   public final Enumeration elements()
   {
		class TmEnumeration implements Enumeration
		{
         int next = 0;
         int tlen;
         
         TmEnumeration()
         {
            // Scanning stops at the last index, which hasMoreElements then tests directly; the
            // table is read without tableLock.
            tlen = txTable.length - 1;
         }
         
				public boolean hasMoreElements()
				{
					while ((next < tlen) && (txTable[next] == null))
						++next;
					return (txTable[next] != null);
				}

				public Object nextElement()
				{
				   if (txTable[next] != null)
				      return txTable[next++];
				   else if (hasMoreElements())
				      return txTable[next++];
				   else
				      throw new NoSuchElementException();
				}
		}
		
		return new TmEnumeration();
   }
   
   /**
    * Returns the first table entry matching all four keys by linear scan, or null if none matches.
    */
   private DeviceTransaction findTrans(
      String devName,
      int opCode,
      String addr,
      int context)
   {
      synchronized (tableLock)
      {
         for (int ix = 0; ix < txTable.length; ++ix)
         {
            DeviceTransaction tx = txTable[ix];
            if (
               (tx != null) &&
               (tx.opcode == opCode) &&
               (tx.getDeviceName().equals(devName)) &&
               (tx.arg.equals(addr)) &&
               (tx.contextVersion == context)
               )
            {
               return tx;
            }
         }
      }  // synch
      return(null);  // no match
   }
   
   public final DeviceTransaction findTransaction(int txNum)
   {
      int ix = DeviceTransaction.extractIndex(txNum);
      // Example: 0x00030005 maps to slot 5. If slot 5 now holds 0x00040005, the numbers differ and
      // null is returned, so a stale number never matches a reused slot.
      if ((ix >= 0) && (ix < txTable.length))
      {
         DeviceTransaction tx = txTable[ix];
         if ((tx != null) && (tx.getTransactionNumber() == txNum))
            return tx;
      }
      return null;   
   }

   public final int getActiveCnt()
   {
      return activeCnt;
   }
   
   private int getFree()
   {
      synchronized (tableLock)
      {
         while (txTable[free] != null)
            ++free;
         // Index length-1 is never handed out by this branch; reaching it triggers a rescan or
         // growth.
         if (free < txTable.length - 1)
         {
             ++occupancy;
             return free;
         }
         
         if (occupancy < margin)
         {
            free = 0;
            while (txTable[free] != null)
               ++free;
             ++occupancy;
            return free;
         }
         
         // Growth doubles the table and sets margin to 90% of the new size (100 slots become 200,
         // margin 180). free keeps the empty index its scan stopped at.
         DeviceTransaction oldTable[] = txTable;
         int newSize = 2 * txTable.length;
         margin = (int)(newSize * LOAD_FACTOR);
         txTable = new DeviceTransaction[newSize];
         System.arraycopy(oldTable, 0, txTable, 0, oldTable.length);
      }
      ++occupancy;
      return free;
   }
   
   /**
    * Dispatches a finished transaction to its listeners, or wakes the waiting caller of a
    * synchronous transaction.
    */
   public void process(DeviceTransaction tx)
   {
      // A cancelled transaction is never dispatched and stays in the table.
      if (tx.state == DeviceTransaction.CANCELLED)
      {
         return;
      }
      
      Object cb = tx.listener;
      if (cb != null)
      {
         // With several subscribers, each is called in order and the transaction stays in the
         // table. The state check stops repeated updates from decrementing activeCnt more than
         // once.
         if (cb instanceof Vector)
         {
            Vector cbs = (Vector)cb;
            int cnt = cbs.size(); 
            for (int ix=0; ix < cnt; ++ix)
               dispatch(tx, cbs.elementAt(ix));
            if (tx.state != DeviceTransaction.COMPLETE)
            {
               tx.state = DeviceTransaction.COMPLETE;
               --activeCnt;
            }
            return;
         }
         else
         {
            dispatch(tx, cb);
            // A monitor with one listener stays in the table for later updates. Other operations
            // are removed unless still INCOMPLETE, that is, more replies are expected.
            if (tx.opcode == DeviceTransaction.MONITORON)
            {
               if (tx.state != DeviceTransaction.COMPLETE)
               {
                  tx.state = DeviceTransaction.COMPLETE;
                  --activeCnt;
               }
            }
            else if (tx.state != DeviceTransaction.INCOMPLETE)
               removeTrans(tx);
         }
      }
      else
      {
         // State is set and notify is sent under tx's monitor, so a caller waiting on tx sees
         // COMPLETE when it wakes.
         synchronized (tx)
         {
            tx.state = DeviceTransaction.COMPLETE;
            tx.notify();
            removeTrans(tx);
         }
      }
   }

   /**
    * Processes every transaction queued in the given fifo.
    */   
   public void process(Fifo todo)
   {
      // Drains the queue until empty; each entry must be a DeviceTransaction or the cast throws.
      while (todo.notEmpty())
         process((DeviceTransaction)todo.next());
   }
   
   /**
    * Drops listener from the matching monitor. Only when no listener remains is the transaction
    * removed and returned; otherwise null.
    */
   final DeviceTransaction removeListener(
      String devName,
      String addr,
      int context,
      Object listener)
   {
      DeviceTransaction tx = findTrans(
         devName,
         DeviceTransaction.MONITORON,
         addr,
         context);
         
     if (tx != null)
     {
         tx.removeListener(listener);
         if (tx.listener == null)
         {
            // A COMPLETE transaction was already subtracted from activeCnt, and removeTrans
            // subtracts again, so this restores the balance.
            if (tx.state == DeviceTransaction.COMPLETE)
               ++activeCnt;
            removeTrans(tx);
            return tx;
         }
     }
     return null;
   }
   
    final void removeTrans(DeviceTransaction tx)
    {
        synchronized (tableLock)
        {
            int ix = tx.getIndex();
            // The slot is cleared only if it still holds this transaction, so a slot already
            // reused by another is untouched. activeCnt is lowered either way.
            if ((ix < txTable.length) && (txTable[ix]== tx))
            {
                txTable[ix] = null;
                occupancy--;
            }
        }
        activeCnt--;
    }
   
   public void resumeIO(ControlSystem cs)
   {
      for (int ix=0; ix < txTable.length; ++ix)
      {
         DeviceTransaction tx = txTable[ix];
         if (tx != null)
         {
            try
            {
               // Only the transactions on cs become PENDING and are reposted; a COMPLETE one is
               // counted as active again. A failure is printed and the loop goes on.
               Device dev = tx.getDevice();
               if (dev.getControlSystem() == cs)
               {
                  if (tx.state == DeviceTransaction.COMPLETE)
                     ++activeCnt;
                  tx.state = DeviceTransaction.PENDING;
                  dev.getIOService().post(tx);
               }
            }
            catch (Exception e)
            {
               System.out.println("resume of " + tx + " failed! " + e);
               e.printStackTrace();
            }
         }
      }
   }
   
   /**
    * Asks the IOService of each device on cs to cancel its transactions. A failure is printed and
    * the loop continues.
    */
   final void suspendIO(ControlSystem cs)
   {
      for (int ix=0; ix < txTable.length; ++ix)
      {
         DeviceTransaction tx = txTable[ix];
         if (tx != null)
         {
          try
          {
            Device dev = tx.getDevice();
            if (dev.getControlSystem() == cs)
               dev.getIOService().cancel(tx);      
          } catch (Exception e) {
             System.out.println("suspend of " + tx + " failed! " + e);
          }
         }
      }
   }
   
   public String txTableToString(String label)
   {
      StringBuffer sb = new StringBuffer();
      if (label != null)
         sb.append(label).append(" contents:");
         
      // The loop stops once occupancy filled slots have been printed, so empty slots after the
      // last one are not visited.
      for (int ix = 0, found = 0; found < occupancy; ++ix)
      {
         if (txTable[ix] != null)
         {
             sb.append(txToString(
               "\ntx[" + ix + "]",
               ix));
             ++found;
         }
      }
      return sb.toString();
   }
   
   public String txToString(String label, int ix)
   {
      StringBuffer sb = new StringBuffer();

      if (label != null)
         sb.append(label).append("\n");
      DeviceTransaction tx = txTable[ix];
      sb.append(tx.toString()).append(".");
      // Example: transaction number 131077 is printed as "20005".
      sb.append(Integer.toHexString(tx.getTransactionNumber()));
      return sb.toString();
   }
}
