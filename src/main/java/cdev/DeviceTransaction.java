package cdev;

import cdev.data.Data;

import java.util.Vector;

/**
 * A request sent to a device; its state, data and error fields come from DeviceEvent. The state
 * moves through PENDING, INCOMPLETE, RECEIVED, COMPLETE or CANCELLED, as set by TransactionManager
 * and the IO service.
 */
public class DeviceTransaction
		extends DeviceEvent
{
	/**
	 * Operation code for a {@code get} request.
	 * @see #codeNames
	 */
	public static final int GET = 1;

	/**
	 * Operation code for a {@code set} request.
	 * @see #codeNames
	 */
	public static final int SET = 2;

	/**
	 * Operation code for a {@code monitorOn} request.
	 * @see #codeNames
	 */
	public static final int MONITORON = 3;

	/**
	 * Operation code for a {@code monitorOff} request.
	 * @see #codeNames
	 */
	public static final int MONITOROFF = 4;

	/**
	 * Operation code for a {@code send} request.
	 * @see #codeNames
	 */
	public static final int SEND = 5;

	/**
	 * Operation code for a {@code getReference} request.
	 * @see #codeNames
	 */
	public static final int GETREFERENCE = 6;

	/**
	 * Operation code for a {@code setReference} request.
	 * @see #codeNames
	 */
	public static final int SETREFERENCE = 7;

	/**
	 * The maximum operation code value.
	 * @see #codeNames
	 */
	public static final int MAXCODE = 7;

	/**
	 * A static array used to look up transaction operation-code names.
	 */
	protected static final String codeNames[] = 	{ "invalid",
													"get",
													"set",
													"monitorOn",
													"monitorOff",
													"send",
													"getReference",
													"setReference"
												};

	/**
	 * Transaction state indicating that the transaction is being prepared or is about to be initiated.
	 */
	public static final int PENDING = 1;

	/**
	 * Transaction state indicating that the transaction has started but is un-finished.
	 */
	public static final int INCOMPLETE = 2;

	/**
	 * Transaction state indicating that the transaction has completed and the reply has been processed.
	 */
	public static final int RECEIVED = 3;

	/**
	 * Transaction state indicating that the transaction has been dispatched to the caller. It may have be posted
	 * to subscribers.
	 */
	public static final int COMPLETE = 4;

	/**
	 * Transaction state indicating that the transaction has been aborted; it never got dispatched.
	 */
	public static final int CANCELLED = 5;

	/**
	 * Counter used to build transaction numbers; stored in the upper 16 bits.
	 */
	static int transCnt = 1;

	/**
	 * The payload for this transaction; used when requesting a device operation. It is translated into storage
	 * needed by the transport for the request.
	 */
	protected Data outbound;

	/**
	 * Call-back object which the IOService notifies when a transaction is completed;
	 */
	protected Object listener;

	/**
	 * The transaction number; the lower 16 bits hold the table index.
	 */
	protected int transactionNumber;

	/**
	 * The version number of the device at the time this transaction was started.
	 * This is used to detect a device reset.
	 */
	protected int contextVersion;

	/**
	 * Constructs a {@code DeviceTransaction} object;
	 */
	public DeviceTransaction()
	{
		// With no device there is no context to read, so contextVersion stays 0.
		super(null, 0, null, null, null);
	}

	/**
	 * Constructs a {@code DeviceTransaction} object;
	 * @param d the device to which the operation applies.
	 * @param code the operation code.
	 * @param a in reference operations, this is the name of the reference point. In other operations, it is ignored.
	 * @param out data to be sent to device in operation.
	 * @param l a listener object to be notified when the transaction is completed.
	 */
	protected DeviceTransaction(Device d, int code, String a, Data out, DeviceListener l)
	{
		super(d, code, a, null, null);
		outbound = out;
		listener = l;
		// Taken once, at construction. TransactionManager.findTrans matches monitor transactions
		// on this value, so one started before a device reset is not matched by a lookup made with
		// the newer sequence number.
		contextVersion = d.getContext().getSequenceNumber();
	}

	/**
	 * Constructs a {@code DeviceTransaction} object;
	 * @param d the device to which the operation applies.
	 * @param code the operation code.
	 * @param a in reference operations, this is the name of the reference point. Otherwise it is ignored.
	 * @param out data to be sent to device in operation.
	 * @param returnData the initial response data.
	 */
	DeviceTransaction(Device d, int code, String a, Data out, Data returnData)
	{
		super(d, code, a, returnData, null);
		outbound = out;
		contextVersion = d.getContext().getSequenceNumber();
	}

	/**
	 * The listener field holds null, a single object, or a Vector of them. The second add turns
	 * the single listener into a Vector holding both. Duplicates are appended again, not merged.
	 */
	final void addListener(Object l)
	{
		if (listener == null)
			listener = l;
		else
		{
			if (!(listener instanceof Vector))
			{
				Vector<Object> v = new Vector<Object>();
				v.addElement(listener);
				listener = v;
			}
			((Vector) listener).addElement(l);
		}
	}
	
	/**
	 * Keeps the low 16 bits, the table slot; for example, 0x00030005 gives slot 5.
	 */
	final static int extractIndex(int txNum)
	{
		return txNum & 0xFFFF;
	}
	
	/**
	 * Gets the transaction index (which is used to locate the transaction in the table maintained by
	 * a device).
	 * @return the index value for this transaction.
	 */
	int getIndex()
	{
		return extractIndex(transactionNumber);
	}
   
    /**
	 * Gets the outbound data object.
	 * @return the Payload object originally specified for the outbound request.
	 */
	public Data getOutboundData()
	{
		return(outbound);
	}
	
    /**
	 * Gets the request data.
	 * The data associated with a request context is the data sent to the 
	 * device IO service for the purpose of performing the requested I/O operation
	 * on the device.<P>
	 * Context data objects are used with synchronous and asynchronous requests
	 * @return the request data, represented by an instance of the
	 * {@code Data} interface.
	 * @see Data
	 */
	public Data getRequestData()
	{
		return(outbound);
	}

	/**
	 * Gets the state for this request. Its value be one of the pending, incomplete, received,
	 * completed or cancelled levels.
	 * @return the transaction state.
	 */
	public int getState()
	{
		return(state);
	}

	/**
	 * Gets the transaction number for this request. The transaction number is a globally-unique
	 * (within a given Java VM) 32-bit number. See {@code getIndex}
	 * @return this request's transaction number.
	 */
	public int getTransactionNumber()
	{
		return(transactionNumber);
	}

	/**
	 * Tests whether or not this is a synchronous or an asynchronous request.
	 * @return the truth of "this is a synchronous request".
	 */
	public boolean isSynchronous()
	{
		// Becomes true again once removeListener drops the last listener.
		return(listener == null);
	}
	
	/**
	 * The counter goes in the high 16 bits and the index in the low 16. For example, transCnt 3
	 * and index 5 give 0x00030005. The index is added without masking, so it must stay below 65536
	 * or it carries into the counter bits. When the shift reaches the sign bit, the result is
	 * negative, and the counter restarts at 1.
	 */
	private static final int makeTxNum(int index)
	{
		transCnt++;
		int txl = (transCnt << 16) + index;  // calc txn num
		if (txl < 0)
		{
			transCnt = 1;
			txl = (transCnt << 16) + index;    
		}
		return(txl);		
	}

	/**
	 * Removes a listener from the list of subscribers.
	 * @param l the listener with a record to be removed from the DeviceTransaction object's list.
	 */
	public void removeListener(Object l)
	{
		// Removes every occurrence of l, because removeElement drops only the first match. An
		// emptied Vector collapses to null, so isSynchronous turns true again. A Vector left with
		// one element stays a Vector.
		if (listener == l)
			listener = null;
		else if ((listener != null) && (listener instanceof Vector))
		{
			Vector ls = (Vector) listener;
			while (ls.removeElement(l))
			;
			if (ls.size() == 0)
				listener = null;
		}
	}
	
	/**
	 * Sets the response data object.
	 * This method is normally invoked by an implementation of {@code IOService}, to set the
	 * data returned by a previously ordered {@code get} request. This data is
	 * subsequently retrieved out by querying or by assuming a notification of I/O completion.
	 * @param returnData a {@code Data} object containing the response data.
	 * @see Data
	 * @see IOService
	 * @see IOService#post(DeviceTransaction)
	 */
	public void setData(Data returnData)
	{
		data = returnData;
	}

	/**
	 * Sets the data error condition, normally used to describe a data condition or format error.
	 * @param e the error information to be included in this transaction.
	 * @see DeviceError
	 */
	public void setError(DeviceError e)
	{
		error = e;
	}

	/**
	 * Every call advances the global counter, so re-adding a transaction gives it a new number
	 * even in the same slot.
	 */
	void setIndex(int index)
	{
		transactionNumber = makeTxNum(index);		
	}
}
