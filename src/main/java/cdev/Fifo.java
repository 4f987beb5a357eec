/*
 * A first-in, first-out queue of objects held in a ring array that doubles whenever a write fills
 * it, so add never drops an element. All reads and writes lock on the queue itself.
 */
package cdev;

class Fifo {

	 public static final int DEFAULT_SIZE = 50;

	 private Object[] ring = null;
	 private int nextRead = 0;
	 private int nextWrite = 0;

	 public Fifo() {
	  ring = new Object[DEFAULT_SIZE];
	 }

	 public Fifo(int size) {
	  ring = new Object[size];
	 }

	 public void add(Object obj) {
	  synchronized(this) {
		  ring[nextWrite++] = obj;
	
		  if (nextWrite >= ring.length)
		      nextWrite = 0;
	
		  // nextWrite catching up to nextRead means every slot is full. Example: 4 slots with
		  // nextRead 2: slots 2..3 keep their place in the new 8-slot array, slots 0..1 go to
		  // 4..5, and nextWrite becomes 6.
		  if (nextWrite == nextRead) { // full
		      Object newRing[] = new Object[ring.length * 2];
		      System.arraycopy(
		       ring,
		       nextRead,
		       newRing, 
		    	// so next 2 lines will come out right when nextWrite is appended
		       nextRead, 
		       ring.length - nextRead);
		      System.arraycopy(ring, 0, newRing, ring.length, nextWrite);
		      nextWrite += ring.length;
		      ring = newRing;
		  } // if full
	  } // synchronized
	 } // add

	 public synchronized boolean isEmpty() {
		  return (nextRead == nextWrite);
	 }

	 public Object next() {
	  Object o = null;

	  synchronized(this) {
		  // An empty queue yields null, so a stored null can't be told apart from empty.
		  if (nextRead == nextWrite)
		      return null;
	  
		  o = ring[nextRead++];
	
		  if (nextRead >= ring.length)
		      nextRead = 0;
	  }
  
	  return o;
	 }

	 public synchronized boolean notEmpty() {
	  return (nextRead != nextWrite);
	 }

	 public synchronized int size() {
		  int size = ring.length;
		  // A wrapped ring gives a negative difference. Example: 50 slots, nextRead 48, nextWrite
		  // 2 gives -46 + 50 = 4.
		  int remaining = nextWrite - nextRead;
		  if (remaining < 0)
		  remaining += size;
		  return remaining;
	 }
}
